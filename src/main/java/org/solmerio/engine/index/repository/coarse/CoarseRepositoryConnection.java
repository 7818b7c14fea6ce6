package org.solmerio.engine.index.repository.coarse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * A repository connection which manipulates the contents of an underlying
 * connection to remove extra commits based on rules provided through a
 * {@link CommitGranularityConfiguration}.
 * <p>
 * IMPLEMENTATION NOTE: Most of the interface methods we implement are forwarding calls to the underlying repository
 * connection, with the single exception of {@link #expandCommitTree} which requires work.
 * */
public class CoarseRepositoryConnection implements IRepositoryConnection {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The underlying connection these calls are delegating to. */
	private final IRepositoryConnection underlyingConnection;

	/** The granularity configuration deciding which commits are kept. */
	private final CommitGranularityConfiguration granularityConfiguration;

	/** The detailed reference configuration we obtain by issuing {@link #underlyingConnection}'s {@link #expandCommitTree}. */
	private final CommitTree detailedTree;

	/**
	 * Constructor. Only called by
	 * {@link #createCoarseRepositoryConnectionIfConfigured}; all actual
	 * repository connections are hidden from the outside to make sure we only
	 * create {@link CoarseRepositoryConnection} instances for configurations
	 * that allow for coarse grained commit management.
	 */
	private CoarseRepositoryConnection(IRepositoryConnection underlyingConnection,
			CommitGranularityConfiguration granularityConfiguration, CommitTree detailedTree) {
		this.underlyingConnection = underlyingConnection;
		this.granularityConfiguration = granularityConfiguration;
		this.detailedTree = detailedTree;
	}

	/** Wraps {@link IRepositoryConnection} in {@link CoarseRepositoryConnection} in case coarse graining is required*/
    public static IRepositoryConnection createCoarseRepositoryConnectionIfConfigured(
            IRepositoryConnection underlyingConnection, MetaIndex projectMetaIndex,
            CommitTreeIndex commitTreeIndex) throws StorageException {
        CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
                .getValue(CommitGranularityConfiguration.class);
        if (granularityConfiguration == null || granularityConfiguration.isAllCommits()) {
            return underlyingConnection;
        }
        return new CoarseRepositoryConnection(underlyingConnection, granularityConfiguration,
                commitTreeIndex.loadDetailedTree());
    }

	@Override
	public String getDefaultBranchName() throws RepositoryException {
		return underlyingConnection.getDefaultBranchName();
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return "Coarse:" + underlyingConnection.getLocationDescription();
	}

    @Override
    public boolean expandCommitTree(ICommitTree reducedTree) throws RepositoryException {
        // The underlying connection expands the cached detailed tree in place, and the coarse tree
        // is then recomputed from it, so the detailed tree always holds at least every commit the
        // reduced tree is derived from.
        boolean expansionResult = underlyingConnection.expandCommitTree(detailedTree);
        // Runs even when the expansion reported nothing new, so the reduced tree still picks up
        // detailed nodes that earlier calls skipped.
        applyGranularityTransformation(detailedTree, reducedTree, granularityConfiguration);
        return expansionResult;
    }
    
    /** Expands the <code>sparseTargetTree</code> into a coarse reference configuration based on <code>detailedSourceTree</code> and <code>granularityConfiguration</code>.  */
	public static void applyGranularityTransformation(CommitTree detailedSourceTree,
	        final ICommitTree sparseTargetTree,
			CommitGranularityConfiguration granularityConfiguration) throws RepositoryException {
        // One node list is shared by the timestamp adjustment and the per-branch grouping, so
        // every later step sees the adjusted timestamps.
        List<CommitTreeNode> allSourceNodes = detailedSourceTree.getAllNodes();

        try {
            // Adjusted timestamps must be set before sorting and bucketing, because those steps
            // call getAsLong() on them unconditionally. A fresh in-memory index means no
            // adjustment state carries over between calls.
            new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore())).adjustTimestamps(allSourceNodes);
            detailedSourceTree.persist();
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }

        // Must run before any node is added: a reduced node whose revision vanished from the
        // detailed tree aborts the whole transformation with a rollback request.
        checkConsistency(detailedSourceTree, sparseTargetTree);

		List<CommitTreeNode> nodesToAdd = new ArrayList<>();
		Map<String, List<CommitTreeNode>> sourceNodesByBranch = allSourceNodes.stream()
		        .collect(Collectors.groupingBy(CommitTreeNode::getBranchName));

		sourceNodesByBranch.forEach((branchName, nodesOnBranch) -> {
			Optional<CommitGranularityConfiguration.BranchCommitGranularityConfiguration> branchConfiguration = granularityConfiguration
					.getBranchGranularityConfiguration(branchName);

			// Branches matched by no configuration contribute no nodes. A valid configuration ends
			// with '.*', so this case arises only when that rule is not met.
			if (branchConfiguration.isPresent()) {
                dermineNodesToAddForBranch(sparseTargetTree, branchName, nodesOnBranch, branchConfiguration.get(),
						granularityConfiguration, nodesToAdd);
			}
		});

		// Nodes from all branches are inserted together, in timestamp order, so that parents on
		// other branches are already present when a child is added.
		insertNewAggregateNodes(sparseTargetTree, nodesToAdd);

		// Only branches the reduced tree actually knows can be live. A detailed live branch whose
		// commits were all dropped is left out.
		sparseTargetTree.setLiveBranchNames(CollectionUtils.intersectionSet(detailedSourceTree.getLiveBranchNames(),
				sparseTargetTree.getAllKnownBranchNames()));
	}

	/** Processes <code>nodesOnBranch</code> based on the <code>branchConfiguration</code> and adds relevant {@link ICommitTreeNode} which are to be added to the output tree. */
	private static void dermineNodesToAddForBranch(ICommitTree reducedTree, String branchName,
			List<CommitTreeNode> sourceNodesOnBranch,
			CommitGranularityConfiguration.BranchCommitGranularityConfiguration branchConfiguration,
			CommitGranularityConfiguration granularityConfiguration, List<CommitTreeNode> nodesToAdd) {
		// we process the nodes sorted by timestamp so that each bucket keeps its chronologically last node
        sourceNodesOnBranch.sort(Comparator.comparingLong((node) -> node.getAdjustedTimestamp().getAsLong()));

		// to avoid redundant work we do not process nodes that already exist in the output configuration
		Optional<String> latestKnownRevision = reducedTree.getLatestContainedRevisionForBranch(branchName);
		// Skips the prefix already present in the reduced tree. If the known revision is not
		// found, start ends at size + 1 and the loop adds nothing for this branch.
		int start = 0;
		if (latestKnownRevision.isPresent()) {
			while (start < sourceNodesOnBranch.size() && !sourceNodesOnBranch.get(start).getRevision().getRevision()
					.equals(latestKnownRevision.get())) {
				start++;
			}
			// Steps past the already-known node itself, so it is never added a second time.
			start++;
		}

		// maps (periodicity, period ID) pairs to the chronologically last node in that period
        Map<String, CommitTreeNode> sourceNodesByBucket = new HashMap<>();

		for (int i = start; i < sourceNodesOnBranch.size(); i++) {
            CommitTreeNode sourceNode = sourceNodesOnBranch.get(i);
            long timestamp = sourceNode.getAdjustedTimestamp().getAsLong();
			int periodicitySeconds = branchConfiguration
					.getPeriodicitySeconds(granularityConfiguration.determinePeriodicityIndex(timestamp));

			if (periodicitySeconds == CommitGranularityConfiguration.NO_COMMITS) {
				continue;
			}
			if (periodicitySeconds == CommitGranularityConfiguration.ALL_COMMITS) {
				nodesToAdd.add(sourceNode);
				continue;
			}

			// Bucket key example: periodicity 86400 and timestamp 172800500 ms give 172800 s /
			// 86400 = 2, so the key is "86400_2". Including the periodicity keeps buckets of
			// different periods apart.
			String bucket = periodicitySeconds + "_" + (timestamp / 1000) / periodicitySeconds;
            // Because input is in ascending timestamp order, put overwrites earlier entries, and
            // each bucket keeps its latest node.
            sourceNodesByBucket.put(bucket, sourceNode);
		}

        // HashMap order is arbitrary here; insertNewAggregateNodes sorts again before insertion.
        nodesToAdd.addAll(sourceNodesByBucket.values());
	}

	private static void insertNewAggregateNodes(ICommitTree reducedTree, List<CommitTreeNode> nodesToAdd) {
        // Sorting by timestamp makes ancestors come before descendants, so parent lookups against
        // reducedRevisions see earlier inserted nodes.
        nodesToAdd.sort(Comparator.comparingLong((node) -> node.getAdjustedTimestamp().getAsLong()));
        Set<CommitTreeRevision> reducedRevisions = CollectionUtils.mapToSet(reducedTree.getAllNodes(),
                ICommitTreeNode::getRevision);
        for (CommitTreeNode sourceNode : nodesToAdd) {
            List<CommitTreeRevision> parentRevisions = determineParentRevisions(sourceNode, reducedRevisions);

            reducedTree.addNode(sourceNode.getRevision(), sourceNode.getAdjustedTimestamp().getAsLong(), parentRevisions,
                    CCSMAssert::fail, sourceNode.getInjectedParent());
            // Makes this node available as a parent for later nodes in the same loop.
            reducedRevisions.add(sourceNode.getRevision());
        }
    }

	/**
	 * Determines a suitable set of parent revisions for the input
	 * <code>detailedNode</code> by searching its ancestors in the detailed
	 * tree. We need a set of available revisions <code>reducedRevisions</code>
	 * to check which {@link CommitTreeNode} the output tree will contain.
	 */
    private static List<CommitTreeRevision> determineParentRevisions(CommitTreeNode detailedNode,
			Set<CommitTreeRevision> reducedRevisions) {
        List<CommitTreeNode> processedParents = new ArrayList<>();

        // we perform a DFS on the ORIGINAL graph to find new parents for the
        // manufactured node
        Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(detailedNode.getParents());
        // Identity-based, so every detailed node is enqueued at most once, even when merges make
        // paths rejoin.
        Set<CommitTreeNode> seen = new IdentityHashSet<>(detailedNode.getParents());
        while (!nodesToProcess.isEmpty()) {
            var current = nodesToProcess.poll();
            if (reducedRevisions.contains(current.getRevision())) {
                processedParents.add(current);
                continue;
            }

            // Parents are pushed in reverse, so the first parent is popped first and the search
            // follows first-parent chains before other branches.
            CollectionUtils.reverse(current.getParents()).stream().filter(seen::add).forEach(nodesToProcess::push);
        }

        // Candidates reachable through other candidates are dropped, leaving only the closest kept
        // ancestors.
        List<CommitTreeNode> reducedParents = CommitTreeNode
                .eliminateTransitivelyDependentCommits(processedParents, detailedNode.getBranchName(), detailedNode.getParents());

		List<CommitTreeNode> nonEmptyParents = CommitTreeNode.recoverFromMultipleParentsFromSameBranch(reducedParents);

		// Keeps a same-branch parent in first position; getChangeSet and the traversal follow only
		// parent index 0.
		CommitTreeNode.ensureSameBranchIsFirstParent(nonEmptyParents, detailedNode.getBranchName());
		return CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision);
	}

	/**
	 * Identifies all nodes (and branches) which are not contained in the
	 * underlying commit set anymore. If any such node is identified we conclude
	 * that rollbacks must have occurred for the respective branch and initiate
	 * a rollback.
	 * */
    private static void checkConsistency(ICommitTree sourceTree, final ICommitTree targetTree)
            throws RepositoryNeedsRollbackException {
        Map<String, Long> rollbackMap = new HashMap<>();
		for (var node : targetTree.getAllNodes()) {
			if (sourceTree.getNodeByRevision(node.getRevision()) == null) {
				// Per branch, keeps the earliest missing timestamp minus 1 ms, so the rollback
				// target is just before the oldest vanished commit.
				rollbackMap.merge(node.getRevision().getBranchName(), node.getAdjustedTimestamp().getAsLong() - 1,
						Math::min);
			}
		}

		if (!rollbackMap.isEmpty()) {
			throw new RepositoryNeedsRollbackException(
					"Detected inconsistency detween coarse and underlying commit trees!", rollbackMap);
		}
	}


    @Override
    public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
            throws RepositoryException {
        // Metadata comes from the detailed node; the revision must exist in the detailed tree, or
        // a null is dereferenced.
        ICommitTreeNode detailedNode = detailedTree.getNodeByRevision(revision);
        Pair<String, String> authorAndCommitMessage = getAuthorAndCommitMessage(revision,
                Collections.singletonList(parentRevision));
        RepositoryChangeSet result = new RepositoryChangeSet(revision.getRevision(), revision.getBranchName(),
                detailedNode.getAdjustedTimestamp().getAsLong(), authorAndCommitMessage.getFirst(),
                authorAndCommitMessage.getSecond(), new IncludeExcludeAntPatternSupport(), 0L);

        List<RepositoryChangeSet> detailedChangeSets = new ArrayList<>();
        traverseDetailedNodesToTargetRevision(detailedNode, parentRevision,
                currentNode -> detailedChangeSets.add(underlyingConnection.getChangeSet(currentNode.getRevision(),
                        currentNode.getParentRevisions().get(0))));

        // Traversal collects newest first; reversing applies the changes oldest first so later
        // edits override earlier ones.
        Collections.reverse(detailedChangeSets);
        for (var detailedChangeSet : detailedChangeSets) {
            result.applyChanges(detailedChangeSet);
        }
        return result;
    }

    /** Iterates all nodes in the detailed tree from <code>detailedStartNode</code> to <code>targetRevision</code> in the parent hierarchy
     *  and invokes the <code>visitor</code> on every node, that is, including the start node but excluding the target node. */
    private <X extends Exception> void traverseDetailedNodesToTargetRevision(ICommitTreeNode detailedStartNode,
            CommitTreeRevision targetRevision, CollectionUtils.ConsumerWithException<ICommitTreeNode, X> visitor) throws X {
        ICommitTreeNode detailedParent = detailedTree.getNodeByRevision(targetRevision);
        ICommitTreeNode currentNode = detailedStartNode;
        // Reference comparison: stops exactly at the parent node. If the parent is not on the
        // first-parent chain, the loop runs until it reaches a root and logs a warning.
        while (currentNode != detailedParent) {
            List<CommitTreeRevision> parentRevisions = currentNode.getParentRevisions();
            if (parentRevisions.isEmpty()) {
                LOGGER.warn("Encountered dead end while traversing parent hierarchy between "
                        + detailedStartNode.getRevision() + " and " + targetRevision);
                break;
            }
            visitor.accept(currentNode);
            currentNode = detailedTree.getNodeByRevision(parentRevisions.get(0));
        }
    }

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {

		ICommitTreeNode detailedNode = detailedTree.getNodeByRevision(revision);
        long timestamp = detailedNode.getAdjustedTimestamp().getAsLong();
		Optional<CommitGranularityConfiguration.BranchCommitGranularityConfiguration> branchConfiguration = granularityConfiguration
				.getBranchGranularityConfiguration(revision.getBranchName());
		// No branch rule, or a root commit without parents, has nothing to aggregate and keeps the
		// original metadata.
		if (branchConfiguration.isEmpty() || parentRevisions.isEmpty()) {
			return underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
		}

		int periodicity = branchConfiguration.get()
				.getPeriodicitySeconds(granularityConfiguration.determinePeriodicityIndex(timestamp));

		if (periodicity == CommitGranularityConfiguration.ALL_COMMITS) {
			return underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
		}

		Pair<Integer, Long> nodeCountAndOldestTimestamp = determineNodeCountAndOldestTimestamp(detailedNode,
				parentRevisions.get(0));
		// A single detailed commit keeps its real author and message.
		if (nodeCountAndOldestTimestamp.getFirst() == 1) {
			return underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
		}

		return Pair.createPair("Melnevo import", "Aggregate commit of " + nodeCountAndOldestTimestamp.getFirst()
				+ " commits between " + DateUtils.getUiFormattedDateString(nodeCountAndOldestTimestamp.getSecond())
				+ " and " + DateUtils.getUiFormattedDateString(timestamp));
	}

	/**
	 * Determines the number of {@link ICommitTreeNode} encountered when
	 * traversing the detailed commit tree from inputted <code>node</code> to
	 * <code>parentRevision</code> and also determines the oldest
	 * associated {@link CommitTreeNode#getAdjustedTimestamp()}. This
	 * information is used to describe coarse-grained commits, e.g., reporting
	 * start and end time in combination with the number of detailed commits.
	 */
	private Pair<Integer, Long> determineNodeCountAndOldestTimestamp(ICommitTreeNode node,
			CommitTreeRevision parentRevision) {
        List<Long> timestamps = new ArrayList<>();
		traverseDetailedNodesToTargetRevision(node, parentRevision,
                currentNode -> timestamps.add(currentNode.getAdjustedTimestamp().getAsLong()));
		// If the start node is itself the target, or the start node has no parents, the list is
		// empty and Collections.min throws NoSuchElementException.
		return Pair.createPair(timestamps.size(), Collections.min(timestamps));
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return underlyingConnection.crawl(revision);
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		return underlyingConnection.getContent(paths, revision);
	}

	@Override
	public boolean isIncluded(String path) {
		return underlyingConnection.isIncluded(path);
	}

	@Override
	public boolean isTestCode(String path) {
		return underlyingConnection.isTestCode(path);
	}

	@Override
	public String getConnectionIdentifier() {
		return underlyingConnection.getConnectionIdentifier();
	}

	@Override
	public void close() throws RepositoryException {
		underlyingConnection.close();
	}
}
