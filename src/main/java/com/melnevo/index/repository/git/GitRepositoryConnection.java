package com.melnevo.index.repository.git;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.CommitInformation;
import com.melnevo.index.repository.IRepositoryState;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.BranchPointerHistoryIndex;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.committree.NopBranchRenameHandler;
import com.melnevo.index.repository.git.common.SystemPropertyUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumperFactory;
import com.melnevo.index.repository.git.debug_dump.dump.IGitRepositoryDebugDumper;
import com.melnevo.index.repository.git.debug_dump.replay.GitMainRepositoryMock;
import com.melnevo.index.repository.git.labeling.GitBranchPrioritizer;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RateLimitedAccessException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Connects a git clone to the commit tree: it fetches refs, builds a commit graph, labels each
 * commit with a branch, checks the existing tree against git and inserts new commits. Branch
 * labels are persisted in the git info index, so later runs reuse them.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** System property holding the maximum number of failed fetches of a ref before it is ignored. */
	private static final String FAILED_FETCH_LIMIT_PROPERTY_NAME = "com.melnevo.failed-fetch-limit";

	/**
	 * Used when the failed-fetch limit system property is not set. A ref spec is still fetched
	 * while its failed count is at or below this value, so with 5 the ref is skipped only from the
	 * sixth recorded failure on.
	 */
	private static final int FAILED_FETCH_LIMIT_DEFAULT_VALUE = 5;

	/**
	 * Local target for fetched cross-repository merge request heads. The "*" is replaced with the
	 * merge request id, so id 42 resolves to "refs/remotes/merge-requests/42/head".
	 */
	@VisibleForTesting
	static final String MERGE_REQUEST_HEAD_REFS_PATTERN = "refs/remotes/merge-requests/*/head";

	/** The parameters of this connector. */
	protected GitRepositoryConnectorParameterStep gitParameters;

	/** See {@link MelnevoSystemProperties#GIT_KEEP_RESURRECTED_BRANCH_HISTORY}. */
	protected Boolean keepResurrectedBranchHistory =
			MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getValue();

	/** The credentials to use when accessing the repository remotely. */
	private final MelnevoGitCredentialsProvider credentials;

	/** The earliest instant to analyze. */
	private final Instant analysisStart;

	/** The latest instant to analyze. */
	private final Instant analysisEnd;

	/**
	 * Analysis working directory where the clone of the repository will be
	 * located.
	 */
	private final Path cloneDirectory;

	/** The git repository. */
	protected final GitMainRepository repository;

	/**
	 * Stores a requested earliest timestamp for the next poll to retry the
	 * synchronization of the repository.
	 */
	private @Nullable Instant requestedRetryAfter;

	/**
	 * Built from the default branch name and the important branch patterns, and handed to every
	 * branch labeler this connection creates.
	 */
	private final GitBranchPrioritizer branchPrioritizer;

	/**
	 * Set on each labeling run. updateLiveBranches and isConsistent read the labeler from the
	 * latest run, so they are only meaningful after runPathBuildingAlgorithmAndPersistResults has
	 * run.
	 */
	private PathBuildingBranchLabeler branchLabeler;

	/**
	 * Records repository, commit tree and graph states at fixed points of the expansion so that a
	 * debug dump can be written on request or on a rollback.
	 */
	private final IGitRepositoryDebugDumper repoDumper;

	private final GitPreStartCommitsSupport preStartCommitsSupport;

	/** Whether the protocol of all submodule sources is converted from ssh to https. */
	protected boolean convertSubmoduleSshToHttpsUrl;

	/**
	 * Creates a new instance.
	 *
	 * @param connectorBaseParameterStep The parameters from the wizard.
	 * @param gitParameterStep           The Git-specific parameters wizard.
	 * @param gitCredentials             The credentials to use when accessing the
	 *                                   repository remotely.
	 */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
								   GitRepositoryConnectorParameterStep gitParameterStep, GitCredentials gitCredentials,
								   ICancelable cancelable)
			throws RepositoryException {
		// Delegates with submodule URL conversion and the mock repository both switched off.
		this(connectorBaseParameterStep, gitParameterStep, gitCredentials, cancelable, false, false);
	}

	public GitRepositoryConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep, GitRepositoryConnectorParameterStep gitParameterStep,
			GitCredentials gitCredentials, ICancelable cancelable,
			boolean convertSubmoduleSshToHttpsUrl
	) throws RepositoryException {
		// Delegates with the mock repository switched off.
		this(connectorBaseParameterStep, gitParameterStep, gitCredentials, cancelable, convertSubmoduleSshToHttpsUrl,
				false);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param connectorBaseParameterStep The parameters from the wizard.
	 * @param gitParameterStep           The Git-specific parameters wizard.
	 * @param gitCredentials             The credentials to use when accessing the
	 *                                   repository remotely.
	 * @param convertSubmoduleSshToHttpsUrl If true, the protocol of all submodule sources will be converted from ssh to
	 *                                      https. Requires a username and password to be set in the credentials.
	 */
	public GitRepositoryConnection(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep, GitRepositoryConnectorParameterStep gitParameterStep,
			GitCredentials gitCredentials, ICancelable cancelable,
			boolean convertSubmoduleSshToHttpsUrl, boolean mockGitMainRepository
	) throws RepositoryException {
		super(connectorBaseParameterStep);

		// Created before the repository because the mock repository replays what the dumper
		// records.
		this.repoDumper = GitRepositoryDebugDumperFactory.createDebugDumper(connectorBaseParameterStep, gitParameterStep);

		this.gitParameters = gitParameterStep;
		credentials = new MelnevoGitCredentialsProvider(gitCredentials.username(), gitCredentials.password(),
				gitCredentials.privateKeyOption());
		this.convertSubmoduleSshToHttpsUrl = convertSubmoduleSshToHttpsUrl;
		cloneDirectory = gitParameterStep.getRepositoryCloneDirectory();

		// The mock replaces the real clone with a replayed repository, and the rest of the
		// connection treats it like the real one.
		if (mockGitMainRepository) {
			repository = new GitMainRepositoryMock(this);
		} else {
			repository = new GitMainRepository(this, gitCredentials.repositoryPath(), cancelable);
		}

		branchPrioritizer = new GitBranchPrioritizer(connectorBaseParameterStep.getDefaultBranchName(),
				gitParameterStep.getImportantBranchPatterns());

		// The start is computed after the repository is set up, because resolving a start revision
		// may need the repository. analysisEnd is resolved in the same way from the end setting.
		analysisStart = computeAnalysisStartInSecondPrecision(connectorBaseParameterStep);
		analysisEnd = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision());
		preStartCommitsSupport = new GitPreStartCommitsSupport(gitParameters.getGitInfoIndex(),
				getDefaultBranchName(), analysisStart);
	}

	/**
	 * Truncates the analysis start to whole seconds. Git commit times have second precision, so a
	 * millisecond start could drop or keep a commit that lies in the same second, depending on how
	 * the millisecond part compares. For example, 12:00:00.750 becomes 12:00:00.000. The value is
	 * only logged when it is actually changed.
	 */
	private Instant computeAnalysisStartInSecondPrecision(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep)
			throws RepositoryException {
		var analysisStart = getInstantForStartDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp());
		// For a start before the epoch, the remainder is negative, so subtracting it moves the
		// instant forward to the next whole second instead of down.
		var millisOffset = analysisStart.toEpochMilli() % 1000;
		if (millisOffset == 0) {
			return analysisStart;
		}
		var analysisStartInSeconds = analysisStart.minusMillis(millisOffset);
		LOGGER.warn("Analysis start {} is in millisecond precision but will be rounded down to {}.", analysisStart,
				analysisStartInSeconds);
		return analysisStartInSeconds;
	}

	/** Returns the directory into which the repository is being cloned. */
	public Path getCloneDirectory() {
		return cloneDirectory;
	}

	public MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	/** Returns the {@link Repository}. */
	Repository getRepository() {
		return repository.getRepository();
	}

	/**
	 * @return the repository
	 */
	public GitMainRepository getMainRepository() {
		return repository;
	}

	/** Returns the analysis start. */
	public Instant getAnalysisStart() {
		return analysisStart;
	}

	/**
	 * Returns the analysis end, e.g. the latest timestamp to include. This will be
	 * later than all commits found in the repository, if the end is set to "now".
	 */
	protected Instant getAnalysisEnd() {
		return analysisEnd;
	}

	/** Returns the branch prioritizer containing the repository's branch priorities. */
	public GitBranchPrioritizer getBranchPrioritizer() {
		return branchPrioritizer;
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) {
		return repository.convertRevisionToTimestamp(revision);
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	@Override
	public IRepositoryState getRepositoryState() throws RepositoryException {
		try {
			// A cheap fingerprint of every ref name and target. Any ref that is added, removed or
			// moved changes the hash, so callers can compare two states to see whether anything
			// moved. Because the hash has only 32 bits, two different states can produce the same
			// value.
			HashFunction hashFunction = Hashing.murmur3_32_fixed();
			Hasher hasher = hashFunction.newHasher();
			RefDatabase refDatabase = repository.getRepository().getRefDatabase();
			// Additional refs such as FETCH_HEAD are included as well, so a fetch that only
			// updates them still changes the state.
			for (List<Ref> refList : List.of(refDatabase.getRefs(), refDatabase.getAdditionalRefs())) {
				for (Ref ref : refList) {
					hasher.putString(ref.getName(), StandardCharsets.UTF_8);
					// A ref with no object id would throw here, so every ref is expected to
					// resolve.
					hasher.putString(ref.getObjectId().getName(), StandardCharsets.UTF_8);
				}
			}
			return new GitRepositoryState(hasher.hash().asInt());
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException {
		performSynchronization();
		// Always reports success. Failures reach the caller only as exceptions.
		return true;
	}

	/**
	 * The order of the steps matters. The info index is cleared before labeling when the default
	 * branch changed. Labeling runs before filtering, because filtering by branch needs labels.
	 * The consistency check runs before insertion, so an inconsistent tree raises a rollback
	 * before anything is added.
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException {
		LOGGER.traceEntry("Expanding commit nodes for {}.", commitTree);
		try {
			onPreCommitTreeExpansion();
			clearGitInfoIndexIfDefaultBranchChanged();

			// An empty tree means the analysis starts afresh, so the stored root revision of the
			// initial default branch no longer applies.
			if (commitTree.getAllNodes().isEmpty()) {
				gitParameters.getGitInfoIndex().resetInitialDefaultBranchRootRevision();
			}

			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(commitTree);
			onPreFilterGitTree(nodesByName);
			filterExcludedBranches(nodesByName);
			filterNodesAfterAnalysisEnd(nodesByName);
			onPostFilterGitTree(nodesByName);
			// Throws RepositoryNeedsRollbackException if stored commits disagree with git. In that
			// case no nodes are inserted and the branch pointer index is not updated.
			Set<String> existingCommits = getExistingCommitsOrRaiseRollbackException(commitTree, nodesByName);

			Set<ICommitTreeNode> addedNodes = insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);
			updateBranchPointerIndexFromGitRepository(nodesByName);
			performDebugDumpIfRequested();

			return LOGGER.traceExit("Expanded commit tree {}.", CommitTreeExpansionResult.of(addedNodes));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void performDebugDumpIfRequested() throws StorageException {
		GitRepositoryInfoIndex gitInfoIndex = gitParameters.getGitInfoIndex();
		if (gitInfoIndex.isDebugDumpRequested()) {
			LOGGER.info("Performing a full git debug dump due to user request");
			repoDumper.performDump();
			// The flag is cleared only after the dump has succeeded, so a failing dump is tried
			// again on the next expansion.
			gitInfoIndex.setDebugDumpRequested(false);
		}
	}

	/**
	 * Deletes all nodes which are on not included branches. Notable exception to this rule are nodes on the default branch.
	 */
	protected void filterExcludedBranches(Map<String, CommitGraphNode> nodesByName) throws StorageException {
		int totalNodesBefore = nodesByName.size();
		LOGGER.trace("Filter {} node(s) to only contain commits on not excluded branches.", totalNodesBefore);

		// Uses the topological order so that nodes are deleted in a stable sequence. deleteNode
		// detaches each node from its neighbours, so later nodes see the already reduced graph.
		CommitGraphNode.topSort(nodesByName.values()).stream()
				.filter(node -> !isBranchNameIncludedOrDefaultBranch(node.getBranchName()))
				.forEach(node -> {
					LOGGER.trace("Deleting node on excluded branch: {}", node);
					deleteNode(nodesByName, node);
				});

		LOGGER.trace("Filtered out {} nodes on excluded branches.", () -> totalNodesBefore - nodesByName.size());
	}

	/**
	 * Deletes all nodes with a timestamp after the specified {@link #analysisEnd}.
	 */
	private void filterNodesAfterAnalysisEnd(Map<String, CommitGraphNode> nodesByName) {
		int totalNodesBefore = nodesByName.size();
		LOGGER.trace("Filter {} node(s) to only contain commits before the analysis end at {}.",
				nodesByName::size, this::getAnalysisEnd);
		Set<CommitGraphNode> visitedNodes = new HashSet<>();
		ArrayDeque<CommitGraphNode> queuedNodes = new ArrayDeque<>();
		nodesByName.values().stream().filter(CommitGraphNode::isHead).forEach(queuedNodes::add);
		long analysisEndTimestamp = analysisEnd.toEpochMilli();
		while (!queuedNodes.isEmpty()) {
			CommitGraphNode node = queuedNodes.pop();
			// Commits can be reached through several merge paths, so the visited set makes sure
			// each node is processed once.
			boolean isNew = visitedNodes.add(node);
			if (!isNew) {
				continue;
			}

			if (node.getCommitTimestamp() > analysisEndTimestamp) {
				// to make sure we don't miss parents behind forks which merge only after the analysis end
				queuedNodes.addAll(node.getParents());

				deleteNode(nodesByName, node);
			}
		}
		LOGGER.trace("Filtered out {} nodes after the analysis end.", () -> totalNodesBefore - nodesByName.size());
	}

	private void clearGitInfoIndexIfDefaultBranchChanged() throws StorageException {
		LOGGER.traceEntry();
		Optional<String> previousDefaultBranchName = gitParameters.getGitInfoIndex().getPreviousDefaultBranchName();
		// With no stored name, which happens on the first run, the current name is only recorded
		// and nothing is cleared.
		if (previousDefaultBranchName.isPresent()) {
			if (previousDefaultBranchName.get().equals(getDefaultBranchName())) {
				LOGGER.traceExit("Nothing changed");
				return;
			} else {
				LOGGER.trace("Clearing git info index");
				// Stored branch labels depend on which branch is the default, so they are all
				// discarded when the default branch changes.
				gitParameters.getGitInfoIndex().clearStore();
			}
		}
		LOGGER.trace("Previous default branch name: {}", getDefaultBranchName());
		gitParameters.getGitInfoIndex().setPreviousDefaultBranchName(getDefaultBranchName());
		LOGGER.traceExit();
	}

	/**
	 * Label branches with the path building algorithm.
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(IChangeRetrieverCommitTree commitTree) throws StorageException, RepositoryException {

		LOGGER.traceEntry("Expanding commit tree {}.", commitTree::getCommitTreeDump);

		// Collect RevCommits from repository for the branch labeling algorithm
		var rawCommitGraph =
				gitParameters.getCrossRepositoryMergeRequestSourceBranchesIndex()
						.computeWithLock(crossRepositoryIndexAccess ->
								buildCommitGraph(commitTree.getAllNodes(), crossRepositoryIndexAccess));

		onCommitGraphCreated(rawCommitGraph);

		var nodesByName = rawCommitGraph.nodesByName();

		var branchNamesByCommitName = gitParameters.getGitInfoIndex().getBranchNamesByCommitName();
		// Stored labels are applied to the nodes even when the tree is empty. For an empty tree,
		// only the map handed to the labeler is reset below.
		setBranchNameRecommendations(nodesByName, branchNamesByCommitName);

		if (commitTree.isEmpty()) {
			// the stored branch names mustn't be used if the process has started afresh
			branchNamesByCommitName = new HashMap<>();
			LOGGER.trace("Running path building algorithm for an empty commit tree.");
		} else {
			LOGGER.trace("Running path building algorithm for a non-empty commit tree.");
		}
		// copy of the branch names fixed before labeling
		Map<String, String> oldFixedNodes = new HashMap<>(branchNamesByCommitName);
		onPreLabel(commitTree, branchNamesByCommitName,
				gitParameters.getGitInfoIndex().getInitialDefaultBranchRootRevision().orElse(""));
		LOGGER.trace("Branch labeling for {} new commits.", nodesByName.size());

		branchLabeler =
				createBranchLabeler(branchNamesByCommitName, commitTree, nodesByName, rawCommitGraph.branchHeadRefs());
		branchLabeler.setBranchLabelsForCommits();
		processLabeledNodes(nodesByName, commitTree);

		// Head chains that are still unlabeled lose their stored entries, so stale labels are not
		// persisted for them.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchNamesByCommitName);
		handleResurrectedBranches(nodesByName, oldFixedNodes, branchNamesByCommitName);
		// Must run after the resurrection handling, because erased nodes have to be labeled again
		// here.
		labelCommitsWithAnonymousBranchNames(nodesByName, branchNamesByCommitName);
		gitParameters.getGitInfoIndex().persistBranchNamesByCommitName(branchNamesByCommitName);

		onPostLabel(commitTree, branchNamesByCommitName);
		return LOGGER.traceExit("Found and labeled " + nodesByName.size() + " nodes.", nodesByName);
	}

	/**
	 * Handles resurrected branches, i.e. branches that were deleted and later created again with the same name.
	 * Such a branch is detected at a fork on a named branch, from which another node of the same branch is reachable,
	 * but not as a direct parent.
	 * <p>
	 * If {@link #keepResurrectedBranchHistory} is activated, an artificial parent relation to the reachable node of
	 * the same branch is created, so that the old branch history is kept and no rollback occurs.
	 * <p>
	 * Otherwise, the branch name is erased from all previously fixed nodes of that branch, so that they are labeled
	 * again (likely with an anonymous branch name).
	 */
	private void handleResurrectedBranches(Map<String, CommitGraphNode> nodesByName, Map<String, String> oldFixedNodes,
										   Map<String, String> currentFixedNodes) throws IllegalStateException {
		// Caps how far each search for the same branch walks back. Ancestors older than the
		// branch's oldest commit in the graph cannot carry its label.
		Map<String, Long> smallestTimestampsByBranch = computeSmallestTimestampsByBranch(nodesByName);

		// Topological order makes sure that an artificial parent added to one fork is already
		// present when later nodes are examined.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (!node.hasBranchNameSet() || GitRefUtils.isAnonymousBranchName(node.getBranchName())
					|| !node.isFork()) {
				continue;
			}

			// We now have found a commit which is a fork and is part of an existing, non-anonymous branch 'branchNameA'.
			// The goal is now to find out whether 'branchNameA' is just a fork of some other branch 'branchNameB' (which
			// then typically would mean that the branch was resurrected) or not. To find out, we check whether we can
			// reach a parent on the same branch 'A', if not, then we know that the branch is a resurrected one.
			CommitGraphNode closestReachableNodeWithSameBranch = getClosestReachableNodeFromSameBranch(node,
					smallestTimestampsByBranch.get(node.getBranchName()));

			// A same-branch node that is already a direct parent is normal history and not a
			// resurrection.
			if (closestReachableNodeWithSameBranch == null
					|| node.getParents().contains(closestReachableNodeWithSameBranch)) {
				continue;
			}
			if (keepResurrectedBranchHistory) {
				connectResurrectedBranch(node, closestReachableNodeWithSameBranch);
			} else {
				eraseOldBranchFromFixedNodes(node.getBranchName(), nodesByName, oldFixedNodes, currentFixedNodes);
			}
		}
	}

	/**
	 * Returns for each branch, the timestamp from its oldest commit.
	 */
	private static Map<String, Long> computeSmallestTimestampsByBranch(Map<String, CommitGraphNode> nodesByName) {
		// The merge function keeps the minimum when several nodes share a branch. For timestamps
		// 30, 10 and 20 on branch b, the result for b is 10. Every node needs a non-null branch
		// name here, because toMap rejects null keys.
		return nodesByName.values().stream().collect(Collectors
				.toMap(CommitGraphNode::getBranchName, CommitGraphNode::getCommitTimestamp, Math::min));
	}

	/**
	 * Erases the given branch name from all nodes which were fixed to it before and are still labeled with it.
	 */
	private static void eraseOldBranchFromFixedNodes(String branchToErase, Map<String, CommitGraphNode> nodesByName,
													 Map<String, String> oldFixedNodes, Map<String, String> currentFixedNodes) {
		// Have a set because we can have multiple parents with same branch name and
		// only want to report it once.
		Set<String> nodesWithErasedBranches = new HashSet<>();
		// Only nodes that were fixed before this run are considered. Labels created in this run
		// are left alone.
		oldFixedNodes.forEach((commitName, oldFixedBranchName) -> {
			if (eraseBranchFromFixedNode(branchToErase, nodesByName, currentFixedNodes, commitName,
					oldFixedBranchName)) {
				nodesWithErasedBranches.add(commitName);
			}
		});
		if (!nodesWithErasedBranches.isEmpty()) {
			LOGGER.warn(
					"Erased branch name '{}' from {} previously fixed node(s), because the branch was "
							+ "resurrected, i.e., the old branch was deleted and a new one with the same name was created. "
							+ "These nodes will be on a different (likely anonymous) branch from now on, which will cause a "
							+ "rollback. If you prefer a looser alignment with the actual git repository history, set the system "
							+ "property \"{}=true\". In these cases, an artificial merge will be created to connect the commits "
							+ "from the old deleted branch to the new fork. This avoids a rollback, but may result in Melnevo "
							+ "displaying inaccurate change sets for commits on the affected branch.\nReset node(s): {}",
					branchToErase, nodesWithErasedBranches.size(),
					MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getName(),
					String.join(", ", nodesWithErasedBranches));
		}
	}

	private static boolean eraseBranchFromFixedNode(String branchToErase, Map<String, CommitGraphNode> nodesByName,
													Map<String, String> currentFixedNodes, String commitName, String oldFixedBranchName) {
		if (!branchToErase.equals(oldFixedBranchName)) {
			return false;
		}
		CommitGraphNode node = nodesByName.get(commitName);
		if (node == null) {
			// node previously fixed to branch but is no longer part of the
			// current graph
			LOGGER.warn("Commit '{}' on branch '{}' is no longer part of the graph, skipping branch erasure.",
					commitName, branchToErase);
			return false;
		}
		// The label is kept if labeling in this run already moved the node to another branch.
		if (!branchToErase.equals(node.getBranchName())) {
			// Node is labeled to a different branch, so its label is kept.
			LOGGER.info("Did not reset node '{}' on branch '{}' because it was labeled to a different branch than '{}'.", commitName, node.getBranchName(), branchToErase);
			return false;
		}
		currentFixedNodes.remove(commitName);
		// A null name marks the node as unlabeled, so the anonymous labeling step picks it up.
		node.setBranchName(null);
		return true;
	}

	/**
	 * Labels the nodes that were found in the old commit tree with their branch name.
	 */
	private static void setBranchNameRecommendations(
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName
	) {
		// Entries for commits that are no longer in the graph are ignored.
		branchNamesByCommitName.forEach((commitName, branchName) -> {
			var node = nodesByName.get(commitName);
			if (node != null) {
				node.setBranchName(branchName);
			}
		});
	}

	/**
	 * Collects all the relevant {@link RevCommit}s in the scope of the analysis and completely builds the corresponding
	 * nodes into a commit graph.
	 *
	 * @see #collectRelevantRevCommits(List, CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess)
	 */
	public RawCommitGraph buildCommitGraph(
			List<? extends ICommitTreeNode> oldNodes,
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess
	) throws RepositoryException {

		var relevantRevCommitsAndHeadRefs = collectRelevantRevCommits(oldNodes, crossRepositoryIndexAccess);

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();

		// for simplicity, we first add all nodes
		relevantRevCommitsAndHeadRefs.getFirst().forEach(commit -> addCommit(nodesByName, commit));

		// then, resolve all nodes
		CollectionUtils.sort(nodesByName.values()).forEach(node -> resolveNode(nodesByName, node));

		return new RawCommitGraph(nodesByName, relevantRevCommitsAndHeadRefs.getSecond());
	}

	/**
	 * Collects all the relevant RevCommits in the scope of the analysis.
	 */
	private Pair<Set<RevCommit>, List<BranchHeadRef>> collectRelevantRevCommits(final List<? extends ICommitTreeNode> oldNodes,
																				final CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess)
			throws RepositoryException {
		LOGGER.traceEntry("Collecting RevCommits in analysis scope.");
		var commitsAndHeadRefs = loadRevCommitsAfterAnalysisStart(crossRepositoryIndexAccess);
		LOGGER.debug("Found {} RevCommit(s) in the analysis scope.", commitsAndHeadRefs.getFirst()::size);

		// Adds commits from before the analysis start that the labeling still needs, for example
		// parents that existing tree nodes refer to.
		preStartCommitsSupport.addPreStartCommits(commitsAndHeadRefs.getFirst(), getRepository(), oldNodes);
		return LOGGER.traceExit("All RevCommits relevant for the analysis scope (before branch labeling): {}",
				commitsAndHeadRefs);
	}

	/**
	 * Overridable method that creates a {@link PathBuildingBranchLabeler}.
	 */
	protected PathBuildingBranchLabeler createBranchLabeler(Map<String, String> branchByCommitFromGitInfoIndex,
														   ICommitTree commitTree,
														   Map<String, CommitGraphNode> nodesByName, Collection<BranchHeadRef> branchHeadRefs) {
		LOGGER.traceEntry();
		var fixedCommitsToBranchName = fixScheduledAndProcessedCommits(commitTree, nodesByName);
		LOGGER.trace(fixedCommitsToBranchName);
		// The rename-aware labeler is used only when a real rename handler is present. A no-op
		// handler falls back to the plain labeler.
		if (commitTree instanceof BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade
				&& !(branchRenamingCommitTreeFacade.getBranchRenameHandler() instanceof NopBranchRenameHandler)) {
			return new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
					branchHeadRefs, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch,
					branchRenamingCommitTreeFacade.getBranchRenameHandler()
			);
		} else {
			return new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName, nodesByName,
					branchHeadRefs, branchPrioritizer, this::isBranchNameIncludedOrDefaultBranch
			);
		}
	}

	/**
	 * Marks all nodes and their ancestors in the commit graph, which are part of an already scheduled or processed
	 * commit in the commit tree.
	 * <p>
	 * The branch name of these nodes is already fixed, thus we can immediately use this information to fix all their
	 * ancestors as well. All remaining commits in this run need to be incrementally labeled to match the commit tree.
	 */
	private static Map<String, String> fixScheduledAndProcessedCommits(ICommitTree commitTree,
																	  Map<String, CommitGraphNode> nodesByName) {
		LOGGER.traceEntry();
		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			if (ECommitTreeNodeState.isUnScheduledState(node.getState())) {
				continue;
			}
			fixNodeAndParents(node, fixedCommitsToBranchName, commitTree, nodesByName);
		}
		return LOGGER.traceExit(fixedCommitsToBranchName);
	}

	private static void fixNodeAndParents(ICommitTreeNode startNode, Map<String, String> fixedCommitsToBranchName,
										  ICommitTree commitTree, Map<String, CommitGraphNode> nodesByName) {
		Stack<ICommitTreeNode> nodesToFix = new Stack<>();
		nodesToFix.push(startNode);
		while (!nodesToFix.isEmpty()) {
			ICommitTreeNode node = nodesToFix.pop();
			// Commits outside the current graph, for example before the start, are not fixed and
			// their ancestors are not visited.
			if (fixedCommitsToBranchName.containsKey(node.getRevision().getRevision())
					|| !nodesByName.containsKey(node.getRevision().getRevision())) {
				continue;
			}
			fixedCommitsToBranchName.put(node.getRevision().getRevision(), node.getRevision().getBranchName());
			for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
				// getNodeByRevision is expected to return a non-null node for every parent
				// revision. A null node would fail when the next iteration pops it.
				nodesToFix.push(commitTree.getNodeByRevision(parentRevision));
			}
		}
	}

	/**
	 * Hook that runs after labeling and before the labels are corrected and persisted. It does
	 * nothing here.
	 */
	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName, ICommitTree commitTree) throws RepositoryException, StorageException {
		// Nothing to do in the basis
	}

	/** Returns the refspecs used when {@link #synchronize()} is called. */
	protected UnmodifiableSet<RefSpec> getRefSpecs() throws RepositoryException {
		return CollectionUtils.emptySet();
	}

	/** Returns the refs whose complete name starts with the given prefix. */
	public List<Ref> getRefsByPrefix(String prefix) throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefsByPrefix(prefix);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static void addCommit(Map<String, CommitGraphNode> nodesByName, RevCommit commit) {
		var node = new GitCommitGraphNode(commit);
		LOGGER.trace("Adding node to nodesByName: {} -> {}", commit.getName(), node);
		nodesByName.put(commit.getName(), node);
	}

	private static void resolveNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		node.resolve(nodesByName);
		LOGGER.trace("Resolved node: {}", node);
	}

	/**
	 * Returns an accumulated set of all commits in the repository after the
	 * connector's
	 * {@link #analysisStart}.
	 *
	 * @return a set of commits after the analysis start and the list of branch
	 * head refs.
	 */
	private Pair<Set<RevCommit>, List<BranchHeadRef>> loadRevCommitsAfterAnalysisStart(CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess)
			throws RepositoryException {
		LOGGER.traceEntry("Loading all commits after analysis start {}.", analysisStart);
		try (RevWalk revWalk = new RevWalk(getRepository())) {
			revWalk.setRevFilter(CommitTimeRevFilter.after(analysisStart));

			List<BranchHeadRef> headRefs = setStartPoints(revWalk, crossRepositoryIndexAccess);

			Set<RevCommit> commits = new HashSet<>();
			// The walk yields each commit once, and the set makes the result independent of walk
			// order.
			revWalk.forEach(commits::add);

			return LOGGER.traceExit(Pair.createPair(commits, headRefs));
		}
	}

	/**
	 * Marks the commits of all not excluded refs as start points of the {@link RevWalk}. The refs of branch heads
	 * and relevant cross-repository merge requests are returned as {@link BranchHeadRef}s.
	 */
	private List<BranchHeadRef> setStartPoints(RevWalk revWalk, CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess)
			throws RepositoryException {
		List<BranchHeadRef> headRefs = new ArrayList<>();
		try {
			Set<RevCommit> startPoints = new HashSet<>();

			PairList<CrossRepositoryMergeRequestSourceBranch, Ref> relevantCrossRepoRefs =
					getRelevantCrossRepoRefs(crossRepositoryIndexAccess);

			for (Ref ref : getRepository().getRefDatabase().getRefs()) {
				if (isExcluded(ref, relevantCrossRepoRefs.getSecondList())) {
					continue;
				}
				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isEmpty()) {
					continue;
				}
				startPoints.add(commit.get());
				if (GitRefUtils.isBranchHead(ref.getName())) {
					// If we hit a branch, we may use it as basis for the head ref set.
					headRefs.add(new BranchHeadRef(ref, commit.get()));
				} else if (isRelevantCrossRepoRef(ref, relevantCrossRepoRefs.getSecondList())) {
					// If we hit a cross-repo ref, and it matches one of the source refs on our cross-repo index,
					// we may also use that ref explicitly instead of the temporary ref that was created during the fetch.
					Pair<CrossRepositoryMergeRequestSourceBranch, Ref> pair =
							relevantCrossRepoRefs.stream().filter(p -> ref.getName().equals(p.getSecond().getName())).findFirst().orElseThrow();
					// The local source branch name is used instead of the temporary merge-request
					// ref, so the head is labeled with the name that is known in the index.
					headRefs.add(new BranchHeadRef(pair.getFirst().localBranchName(), commit.get()));
				}
			}
			// With no start points the walk would return nothing, so this is treated as a broken
			// clone rather than an empty repository.
			if (startPoints.isEmpty()) {
				throw new RepositoryException("No head references found. A previous clone may have failed. "
						+ "Please clean the working directory: " + repository.getLocalDirectory());
			}
			LOGGER.trace("Setting RevWalk start points to [{}].", () -> startPoints.stream()
					.map(AnyObjectId::getName).collect(Collectors.joining(", ")));
			revWalk.markStart(startPoints);

			return headRefs;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private PairList<CrossRepositoryMergeRequestSourceBranch, Ref> getRelevantCrossRepoRefs(CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess) throws RepositoryException {
		var crossRepositoryMergeRequestSourceBranches = getCrossRepositoryMergeRequestSourceBranches(crossRepositoryIndexAccess);

		PairList<CrossRepositoryMergeRequestSourceBranch, Ref> relevantCrossRepoRefs = new PairList<>();
		try {
			for (var activeCrossRepositoryBranch : crossRepositoryMergeRequestSourceBranches) {
				// Check whether we managed to fetch the refs in our restricted refspecs
				String rawRef = MERGE_REQUEST_HEAD_REFS_PATTERN.replace("*",
						Long.toString(activeCrossRepositoryBranch.mergeRequestId()));
				// The ref is missing when its fetch failed or was skipped because of failed fetch
				// limits. That merge request is then left out and only logged.
				Ref reference = repository.getRepository().exactRef(rawRef);

				if (reference != null) {
					relevantCrossRepoRefs.add(activeCrossRepositoryBranch, reference);
				} else {
					LOGGER.error("No head commit found for cross-repository merge request '{}'.", activeCrossRepositoryBranch.mergeRequestId());
				}
			}
			return relevantCrossRepoRefs;
		} catch (IOException e) {
			throw new RepositoryException("Could not retrieve relevant cross repo refs.");
		}
	}

	private static List<CrossRepositoryMergeRequestSourceBranch> getCrossRepositoryMergeRequestSourceBranches(
			CrossRepositoryMergeRequestSourceBranchesIndex.LockedIndexAccess crossRepositoryIndexAccess) {
		List<CrossRepositoryMergeRequestSourceBranch> crossRepositoryMergeRequestSourceBranches = new ArrayList<>();
		try {
			// A storage failure is logged and turned into an empty list, so the analysis continues
			// without cross-repository branches.
			crossRepositoryMergeRequestSourceBranches = crossRepositoryIndexAccess.readAllBranches();
		} catch (StorageException e) {
			LOGGER.error("Failed to load cross-repository merge request heads. Those branches will not be updated.", e);
		}
		return crossRepositoryMergeRequestSourceBranches;
	}

	private Optional<RevCommit> determineCommitFromRef(Ref ref, RevWalk revWalk) {
		try {
			// Annotated tags are peeled to the commit they point at. parseCommit would fail on a
			// tag object.
			if (!ref.isPeeled()) {
				ref = getRepository().getRefDatabase().peel(ref);
			}
			ObjectId objectId = ref.getPeeledObjectId();

			if (objectId == null) {
				objectId = ref.getObjectId();
			}

			// parseCommit throws an IOException when the ref points to a non-commit, such as a
			// tree. That case is logged and the ref is skipped.
			return Optional.of(revWalk.parseCommit(objectId));
		} catch (IOException e) {
			LOGGER.atError().withThrowable(e).log("Failed to peel ref '{}'.", ref);
			return Optional.empty();
		}
	}

	/**
	 * Determines, if the ref is excluded during commit fetching. By default we
	 * exclude all
	 * {@link Ref}s, which is not a head revision or isn't included due to the
	 * configured branch patterns.
	 */
	protected boolean isExcluded(Ref ref, List<Ref> relevantCrossRepoRefs) {
		if (GitRefUtils.isHeadRef(ref.getName())) {
			return false;
		} else if (isRelevantCrossRepoRef(ref, relevantCrossRepoRefs)) {
			return false;
		}

		Optional<String> branchNameFromRef = GitRefUtils.getBranchNameFromRef(ref.getName());
		if (branchNameFromRef.isEmpty()) {
			return true;
		}

		String branchName = branchNameFromRef.get();
		if (getDefaultBranchName().equals(branchName)) {
			// the default branch is explicitly always included
			return false;
		}

		return !isBranchingEnabled() || !getBranchPatternSupport().isIncluded(branchName);
	}

	private static boolean isRelevantCrossRepoRef(Ref ref, List<Ref> relevantCrossRepoRefs) {
		return relevantCrossRepoRefs.stream().anyMatch(r -> r.getName().equals(ref.getName()));
	}

	/**
	 * Starting from all head nodes, removes the stored branch names of all head nodes without a branch name and of
	 * their ancestors without a branch name.
	 */
	private static void removeAllHeadCommitsAndParentsWithoutBranchName(
			Map<String, CommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName
	) {
		// Starts at the heads and walks only through unlabeled nodes. A labeled node stops the
		// walk, so labeled history is never touched.
		List<CommitGraphNode> headNodes = nodesByName.values().stream().filter(CommitGraphNode::isHead).toList();
		ArrayDeque<CommitGraphNode> nodesToProcess = new ArrayDeque<>(headNodes);
		Set<CommitGraphNode> processedNodes = new HashSet<>();
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			boolean isNewNode = processedNodes.add(node);
			if (isNewNode) {
				if (!node.hasBranchNameSet()) {
					nodesToProcess.addAll(node.getParents());
					branchNamesByCommitName.remove(node.getName());
				}
			}
		}
	}

	@Override
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) {
		// Requires that runPathBuildingAlgorithmAndPersistResults has already set branchLabeler.
		commitTree.setLiveBranchNames(CollectionUtils.filter(branchLabeler.extractBranchesWithHeadCommit().values(),
				this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * Labels all nodes without a branch name with anonymous branch names.
	 * <p>
	 * Each unlabeled node that is not the first parent of another unlabeled node starts an anonymous branch, named
	 * after this node. The branch follows the first parents of the node as long as they have no branch name.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
													  Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				Predicate.not(CommitGraphNode::hasBranchNameSet));

		// Nodes that are the first parent of an unlabeled node are labeled together with that node's anonymous
		// branch, so they do not start an anonymous branch of their own.
		Set<CommitGraphNode> firstParentsOfUnlabeled = new HashSet<>();
		for (CommitGraphNode node : nodesWithoutBranch) {
			CommitGraphNode firstParent = node.getFirstParent();
			if (firstParent != null && !firstParent.hasBranchNameSet()) {
				firstParentsOfUnlabeled.add(firstParent);
			}
		}
		// What remains are the tips of unlabeled first-parent chains, and each tip names its
		// chain. For example, in an unlabeled chain a <- b <- c where c is the newest, only c
		// remains, and a, b and c all get the anonymous name built from c.
		nodesWithoutBranch.removeIf(firstParentsOfUnlabeled::contains);

		for (CommitGraphNode node : nodesWithoutBranch) {
			// have to compute this here, as each head has its own
			String branchName = GitRefUtils.createAnonymousBranchName(node.getName());

			CommitGraphNode nextNodeToLabel = node;
			// Stops at the first labeled node, so a chain never overwrites an existing label. A
			// node reached by two chains is claimed by whichever runs first.
			while (nextNodeToLabel != null && nextNodeToLabel.getBranchName() == null) {
				nextNodeToLabel.setBranchName(branchName);
				branchNamesByCommitName.put(nextNodeToLabel.getName(), branchName);
				logAnonymousHeadNode(nextNodeToLabel);

				nextNodeToLabel = nextNodeToLabel.getFirstParent();
			}
		}
	}

	/**
	 * Logs an error if the given node is a head node that was labeled to an anonymous branch, which is unexpected.
	 */
	private static void logAnonymousHeadNode(CommitGraphNode nextNodeToLabel) {
		// Errors are swallowed so that a diagnostic log can never break labeling.
		try {
			if (nextNodeToLabel.getSuccessors().isEmpty() && GitRefUtils.isAnonymousBranchName(nextNodeToLabel.getBranchName())) {
				LOGGER.atError().log("Head node '{}' was labeled to anonymous branch '{}'. This "
								+ "is unexpected, as we only walk over head nodes if they had a head ref pointing to them. "
								+ "Hence, they should always get the name of their head ref over any anonymous name.",
						nextNodeToLabel.getName(), nextNodeToLabel.getBranchName());
			}
		} catch (Exception e) {
			LOGGER.error("Failed to log anonymous head and request debug dump.", e);
		}
	}

	/**
	 * Detaches the node from its neighbours first, so the remaining nodes no longer point at it.
	 */
	private static void deleteNode(Map<String, CommitGraphNode> nodesByName, CommitGraphNode node) {
		node.remove();
		nodesByName.remove(node.getName());
	}

	/**
	 * Checks if the commit tree is consistent with the git repository.
	 * Inconsistencies are things like differences in parent commits or branch names.
	 * These checks help find issues during reindexing that arise from the repository
	 * being rewritten (e.g. because of rebases, squashes, branch renames, etc.)
	 *
	 * @throws RepositoryNeedsRollbackException if commit tree is inconsistent with git.
	 * @return All commit names that are part of the {@code commitTree}.
	 */
	private Set<String> getExistingCommitsOrRaiseRollbackException(
			ICommitTree commitTree,
			Map<String, CommitGraphNode> nodesByName
	) throws RepositoryNeedsRollbackException, StorageException {

		// Collects the earliest rollback point for each branch. It is one millisecond before the
		// oldest inconsistent commit, so that commit itself is rolled back. For inconsistent
		// commits at 5000 and 3000, the value is 2999.
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();
		Set<String> noLongerExistingCommits = new HashSet<>();
		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();
			existingCommits.add(commitName);

			var branchName = commitNode.getRevision().getBranchName();
			var consistencyCheckResult = checkConsistency(commitNode, nodesByName.get(commitName));
			// Commits without an adjusted timestamp cannot be placed on the timeline, so they are
			// not rolled back even when they are inconsistent.
			if (!consistencyCheckResult.isConsistent && commitNode.getAdjustedTimestamp().isPresent()) {
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1, Math::min);

				// Keeps the warning of the commit that set the current minimum, so each branch
				// reports the reason for its earliest rollback point.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, consistencyCheckResult.warning);
				}

				// only commits that no longer exist in git are removed from the revision index
				if (!consistencyCheckResult.existsInGitRepo) {
					noLongerExistingCommits.add(commitName);
				}
			}
		}

		if (!noLongerExistingCommits.isEmpty()) {
			// Removed before the exception is thrown, so the cleanup happens even though a
			// rollback follows.
			gitParameters.getRepositoryRevisionIndex().removeRevisions(noLongerExistingCommits);
		}

		if (!rollbackTo.isEmpty()) {
			raiseRollbackException(rollbackTo, warningsByBranch);
		}

		return existingCommits;
	}

	private void raiseRollbackException(Map<String, Long> rollbackTo, Map<String, String> warningsByBranch) throws StorageException, RepositoryNeedsRollbackException {
		StringBuilder builder =
				new StringBuilder("Performing rollback to compensate for changed git structure. Reasons:");
		for (String warning : warningsByBranch.values()) {
			builder.append("\n").append(warning);
		}
		String rollbackReason = builder.toString();

		RepositoryNeedsRollbackException repositoryNeedsRollbackException = new RepositoryNeedsRollbackException(rollbackReason, rollbackTo);

		// Records the exception and writes a full debug dump before it is thrown.
		onRepositoryNeedsRollbackException(repositoryNeedsRollbackException);

		// log only rollback reasons that are not already postponed
		if (!gitParameters.getPostponedRollbackIndex().hasEntryWithSameReason(repositoryNeedsRollbackException.getMessage())) {
			LOGGER.warn(rollbackReason);
		}

		throw repositoryNeedsRollbackException;
	}

	/**
	 * A commit tree node is consistent, if it:
	 * <ul>
	 * <li>Exists in the git repository</li>
	 * <li>Has the same branch name as the git commit</li>
	 * <li>Has the same parent commit names as in git</li>
	 * </ul>
	 * The result is communicated via a {@link CommitNodeConsistencyCheck} object.
	 */
	private CommitNodeConsistencyCheck checkConsistency(ICommitTreeNode commitNode, CommitGraphNode gitNode) {
		if (gitNode == null) {
			return new CommitNodeConsistencyCheck(false, false, "Encountered commit that is not present in the git " +
					"repository any more: " + commitNode + ". This was likely removed by a rebase or force push " +
					"operation.");
		}

		String commitTreeBranchName = commitNode.getRevision().getBranchName();
		if (!commitTreeBranchName.equals(gitNode.getBranchName())) {
			// When git's label is more important than the stored one, the mismatch is described as
			// a likely fast-forward merge.
			if (branchLabeler.getSuggestions().hasHigherImportance(gitNode.getBranchName(), commitTreeBranchName)) {
				return new CommitNodeConsistencyCheck(false, true, "Overwritten branch "
						+ commitTreeBranchName + " with " + gitNode.getBranchName()
						+ " likely caused by a fast-forward merge.");
			} else {
				return new CommitNodeConsistencyCheck(false, true, "Branch name inconsistent between commit tree " +
						"and git:\n\tCommit Tree: " + commitNode.getRevision() + "\n\tGit:         "
						+ gitNode.getName() + "@" + gitNode.getBranchName());
			}
		}

		Set<String> commitParents = CollectionUtils.mapToSet(commitNode.getParentRevisions(),
				CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils.map(gitNode.getParents(), CommitGraphNode::getName);

		// Only checks that every git parent appears among the tree parents. Extra tree parents,
		// such as virtual parents from resurrected branches, do not make a commit inconsistent.
		boolean parentListsEqual = commitParents.containsAll(gitParents);

		String warning = "";
		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git." + "\n\tCommit Tree: "
					+ commitNode + "\n\tGit:         " + gitParents;
		}
		return new CommitNodeConsistencyCheck(parentListsEqual, true, warning);
	}
	/**
	 * Inserts the new nodes into the commit tree. This statement applies only to
	 * new nodes. Normal nodes must
	 * have the same parent hierarchy, otherwise a rollback is done.
	 */
	private Set<ICommitTreeNode> insertNewNodesIntoCommitTree(IChangeRetrieverCommitTree commitTree,
															  Map<String, CommitGraphNode> nodesByName, Set<String> existingCommits) throws StorageException {
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		// Topological order inserts parents before their children, so each new node can refer to
		// parent nodes that already exist.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				// commits already present in the commit tree are not added again
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));
			addedNodes.add(commitTree.addNode(
					IChangeRetrieverCommitTree.NodeData.of(new CommitTreeRevision(node.getName(), node.getBranchName()),
							node.getCommitTimestamp(), parentRevisions),
					LOGGER::warn));
		}
		onPostInsertCommitTreeNodes(commitTree);
		return CollectionUtils.asUnmodifiable(addedNodes);
	}
	/**
	 * Connects the given resurrected {@link CommitGraphNode} with its first reachable parent from the same branch.
	 */
	private static void connectResurrectedBranch(CommitGraphNode currentNode, CommitGraphNode reachableNode) {
		LOGGER.warn(
				"While processing commit {}, a virtual parent reference to commit {} was created, "
						+ "since they belong to the same branch ({}) but do not yet share an ancestor relation.\n"
						+ "This will affect the change set and findings of this commit, but in cases of resurrected "
						+ "branches, it is necessary in order to keep the history of the previously deleted branch around "
						+ "and to avoid rollbacks.\nIf you prefer a stricter alignment with the actual git repository "
						+ "history, set the system property \"{}=false\". In these cases, a rollback will then occur which "
						+ "will remove the old branch reference.",
				currentNode.getName(), reachableNode.getName(), currentNode.getBranchName(),
				MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getName());
		// The artificial parent is made the first parent, so first-parent walks now continue into
		// the old history of the same branch.
		currentNode.addAsFirstParent(reachableNode);
	}
	/**
	 * Traverses the commit tree upward and tries to find the first commit which is on the same branch.
	 */
	private static @Nullable CommitGraphNode getClosestReachableNodeFromSameBranch(@NonNull CommitGraphNode node,
																				   long smallestPossibleTimestamp) {
		Queue<CommitGraphNode> queue = new ArrayDeque<>(node.getParents());
		// The starting parents are not in this set, so one of them can be queued a second time
		// through another path. Such a node is then handled twice, which does no harm.
		Set<CommitGraphNode> queuedNodes = new HashSet<>();
		while (!queue.isEmpty()) {
			CommitGraphNode reachableNode = queue.poll();
			if (reachableNode.getCommitTimestamp() < smallestPossibleTimestamp) {
				continue;
			}
			if (Objects.equals(reachableNode.getBranchName(), node.getBranchName())) {
				return reachableNode;
			}

			for (CommitGraphNode parent : reachableNode.getParents()) {
				if (queuedNodes.add(parent)) {
					queue.add(parent);
				}
			}
		}
		return null;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, long revisionTimestamp,
			CommitTreeRevision parentRevision) throws RepositoryException {
		RevCommit commit = repository.getCommit(revision.getRevision());
		// Wrapped in a graph node so that the timestamp has the same scale and source as in the
		// commit tree.
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp),
				commit.getAuthorIdent().getName(), commit.getFullMessage(), getCodePatternSupport(),
				analysisStart.toEpochMilli());

		RevCommit parentCommit = repository.getCommit(parentRevision.getRevision());

		// The change entries are computed against the given parent, so for a merge commit only
		// changes relative to that one parent appear.
		repository.createChangeEntries(commit, parentCommit, changes, parentRevision.getBranchName(), "",
				gitParameters.getSubModuleRecursionDepth());
		return changes;
	}

	/**
	 * Returns true.
	 */
	@Override
	public boolean supportsSkipping() {
		return true;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return crawl(repository.getCommit(revision.getRevision()));
	}

	/** Synchronizes the repository with its origin. */
	private void performSynchronization() throws RepositoryException, RescheduleRequestedException {
		var entryMessage = LOGGER.traceEntry("Synchronizing repository '{}'.", () -> getRepository().getDirectory());
		try {
			// Any retry-after hint from the remote is stored even when syncing fails, so a later
			// RateLimitedAccessException can report it.
			RetryAfterRecorder.doWhileRecording((retryAfterRecording) -> {
				try {
					synchronizeUsingRefSpecs();
					synchronizeSubModules();
					onSynchronizeSuccessful();
				} finally {
					// note that this might be propagated even if a RepositoryException was thrown
					retryAfterRecording.getRetryAfter().ifPresent(retryAfter -> {
						LOGGER.warn("The remote of repository '{}' asked to be spared further requests until {}.",
								getRepository().getDirectory(), retryAfter);
						requestedRetryAfter = retryAfter;
					});
				}
			});
		} catch (RepositoryException e) {
			// A 429 response is recognised only by the exception message. It is rethrown as
			// RateLimitedAccessException with the requested retry time, or with the current time
			// when the remote gave none.
			if (e.getMessage().contains("429 Too Many Requests")) {
				LOGGER.atWarn().withThrowable(e)
						.log("Failed to synchronize repository '{}' due to rate limiting. Rescheduling again.",
								getRepository().getDirectory());
				throw new RateLimitedAccessException(e, getRequestedRetryAfter().orElseGet(DateTimeUtils::now));
			}

			throw e;
		} finally {
			// The branch pointer history is updated after every attempt, including failed ones.
			onPostSynchronize();
		}

		LOGGER.traceExit(entryMessage);
	}

	@Override
	public Optional<Instant> getRequestedRetryAfter() {
		return Optional.ofNullable(requestedRetryAfter);
	}

	/** Syncs all submodules of the main repository. */
	private void synchronizeSubModules() throws RepositoryException {
		repository.initAndSynchronizeSubModules(gitParameters.getSubModuleRecursionDepth());
	}

	/** Synchronizes all repository branches with the origin. */
	@VisibleForTesting
	protected void synchronizeUsingRefSpecs() throws RepositoryException {
		LOGGER.trace("Synchronizing repository '{}' with ref specs.", getRepository());
		repository.synchronize(CollectionUtils.unionSet(getRefSpecs(),
				getUserRequestedRefSpecs(),
				getCrossRepoSourceBranchRefs(Objects.requireNonNull(gitParameters.getConnectorType(), "The git connector type must always be set"))
		));
	}

	private Collection<RefSpec> getUserRequestedRefSpecs() {
		return CollectionUtils.map(gitParameters.getUserRequestedRefSpecs(), RefSpec::new);
	}

	@VisibleForTesting
	static Collection<RefSpec> getCrossRepoSourceBranchRefs(@NonNull ERepositoryConnector connectorType) {
		Set<String> relevantPatterns = switch (connectorType) {
			case GITHUB -> Set.of("refs/pull/*/head");
			case GITLAB -> Set.of("refs/merge-requests/*/head");
			case BITBUCKET_SERVER -> Set.of("refs/pull-requests/*/from");
			default -> CollectionUtils.emptySet();
		};

		return relevantPatterns.stream()
				.map(sourceRefPattern -> "+%s:%s".formatted(sourceRefPattern, MERGE_REQUEST_HEAD_REFS_PATTERN))
				.map(RefSpec::new)
				.toList();
	}

	/** Hook for derived classes to perform additional actions when {@link #synchronize()} was successful. */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		// ignored
	}

	/** Crawls the given commit, including submodules up to the configured recursion depth. */
	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, gitParameters.getSubModuleRecursionDepth());
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return repository.getContent(path, revision.getRevision(), gitParameters.getSubModuleRecursionDepth())
				.orElse(null);
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision) throws RepositoryException {
		RevCommit commit = repository.getCommit(revision.getRevision());
		return new CommitInformation(commit.getAuthorIdent().getName(), commit.getAuthorIdent().getEmailAddress(),
				commit.getFullMessage());
	}

	@Override
	public void close() {
		// The repository is always set by the constructor, so this check only matters if
		// construction failed partway.
		if (repository != null) {
			repository.close();
		}
	}

	public boolean isGerritConnection() {
		return false;
	}

	public boolean isAbapConnection() {
		return false;
	}

	public boolean requiresFileSystemAccessValidation() {
		return true;
	}

	/**
	 * Updates the branch pointers in the index from the current git repository (excluding origin branches). These
	 * pointers are used in the {@link ChangeRetriever} as part of the indexing run to enrich the indexed commit entries
	 * with additional information (e.g. the branch pointers of a specific commit)
	 */
	protected void updateBranchPointerIndexFromGitRepository(Map<String, CommitGraphNode> nodesByName)
			throws RepositoryException {
		Map<String, String> branchToShaMap = new HashMap<>();
		GitBranchPointerIndex gitBranchPointerIndex = gitParameters.openBranchPointerIndex();
		try (Git git = new Git(getRepository());
			 RevWalk revWalk = new RevWalk(getMainRepository().getRepository())) {
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			for (Ref ref : refs) {
				String branchName = ref.getName();
				// Remote tracking branches of origin are skipped. The following R_HEADS check
				// would already reject them, since they do not start with refs/heads.
				if (branchName.startsWith(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/")) {
					continue;
				}
				if (!branchName.startsWith(Constants.R_HEADS)) {
					continue;
				}
				branchName = StringUtils.stripPrefix(branchName, Constants.R_HEADS);
				if (branchName.equals("HEAD")) {
					continue;
				}

				Optional<RevCommit> commit = determineCommitFromRef(ref, revWalk);
				if (commit.isPresent() && nodesByName.containsKey(commit.get().getName())) {
					branchToShaMap.put(branchName, commit.get().getName());
				}

			}
			gitBranchPointerIndex.storeBranchPointerLookup(branchToShaMap);
		} catch (GitAPIException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	public Long getGerritMinimalCreationTimestamp() {
		return null;
	}

	public void storeFailedFetch(String missingRef) throws StorageException {
		gitParameters.getGitInfoIndex().storeFailedFetch(missingRef);
	}

	/**
	 * Filters the {@code refSpecs} by the threshold of failed fetch attempts stored in the index. Fetches that exceed
	 * the threshold will not be included in the actual fetch.
	 */
	public List<RefSpec> filterIgnoredRefSpecs(Collection<RefSpec> refSpecs) {
		return refSpecs.stream()
				// selects only those ref specs that are below the threshold
				.filter(this::isBelowFailedFetchThreshold).toList();
	}

	private boolean isBelowFailedFetchThreshold(RefSpec refSpec) {
		try {
			// The comparison is inclusive, so a ref with exactly the limit of failures is still
			// fetched.
			return gitParameters.getGitInfoIndex().getFailedFetchCount(refSpec.getSource()) <= readFailedFetchThreshold();
		} catch (StorageException e) {
			LOGGER.error("Failed to read failed fetch count for ref spec '{}'. Will attempt to fetch ref.", refSpec, e);
			// When the count cannot be read, fetching is still attempted, so a storage error never
			// hides a ref.
			return true;
		}
	}

	@VisibleForTesting
	static long readFailedFetchThreshold() {
		// Read on every call, so a changed system property takes effect without a restart.
		return SystemPropertyUtils.getSystemPropertyAsLong(FAILED_FETCH_LIMIT_PROPERTY_NAME,
				FAILED_FETCH_LIMIT_DEFAULT_VALUE);
	}

	public void requestGarbageCollection() throws StorageException {
		gitParameters.getPendingGarbageCollectionIndex().requestGC(getRepository().getDirectory().toString());
	}

	private void onPreCommitTreeExpansion() {
		repoDumper.recordRepositoryState(EGitRepositoryDumpState.PRE_EXPAND_COMMIT_TREE, repository);
	}

	private void onPostSynchronize() {
		fillBranchPointerHistoryIndex();
	}

	/**
	 * Writes all local branches and their HEAD revision to the {@link BranchPointerHistoryIndex}.
	 * Errors in this method are caught to avoid breaking functional behavior.
	 */
	@VisibleForTesting
	void fillBranchPointerHistoryIndex() {
		// Runs only when the feature toggle is on. All errors are caught and logged, so
		// synchronization is never affected.
		if (!EFeatureToggle.ENABLE_BRANCH_POINTER_HISTORY_RECORDING.isEnabled()) {
			return;
		}
		try {
			var branchPointerHistoryIndex = baseParameters.getBranchPointerHistoryIndex();
			if (branchPointerHistoryIndex == null) {
				return;
			}
			var now = DateTimeUtils.now();
			// Starts with every branch that is recorded as active. Whatever is not seen in the
			// repository now is recorded as deleted.
			var inactiveBranches = new HashSet<>(branchPointerHistoryIndex.getActiveBranches());

			// record currently existing branches
			for (var branchRef : repository.getAllBranches(false)) {
				String branchName = GitUtils.getBranchNameFromRef(branchRef)
						.orElseThrow(() -> new IllegalStateException("Expected %s to be a branch head reference".formatted(branchRef)));
				// getLeaf follows a symbolic ref to the ref that actually holds the object id.
				String revision = branchRef.getLeaf().getObjectId().getName();
				branchPointerHistoryIndex.recordBranchRevision(branchName, revision, now);
				inactiveBranches.remove(branchName);
			}

			// any remaining branches in the inactive branch set are considered deleted - record those
			for (String inactiveBranch : inactiveBranches) {
				branchPointerHistoryIndex.recordBranchDeletion(inactiveBranch, now);
			}
		} catch (StorageException | RepositoryException | RuntimeException e) {
			LOGGER.warn("Failed to fill BranchPointerHistoryIndex", e);
		}
	}
	/**
	 * Called after pre-start commits have been added to the revision graph.
	 */
	private void onPreLabel(IChangeRetrieverCommitTree commitTree, Map<String, String> branchNamesByCommitName,
							String initialDefaultBranchRootRevision) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.PRE_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.PRE_LABEL, branchNamesByCommitName);
		repoDumper.recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState.PRE_LABEL,
				initialDefaultBranchRootRevision);
	}
	/**
	 * Called after {@link RawCommitGraph} is initially created.
	 */
	private void onCommitGraphCreated(RawCommitGraph commitGraph) {
		repoDumper.recordBranchHeadRefs(EGitRepositoryDumpState.PRE_LABEL, commitGraph.branchHeadRefs());
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.PRE_LABEL, commitGraph.nodesByName());
	}
	/**
	 * Called after the branch labels were set and persisted.
	 */
	private void onPostLabel(IChangeRetrieverCommitTree commitTree, Map<String, String> branchNamesByCommitName) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.POST_LABEL, commitTree);
		repoDumper.recordBranchNamesByCommitName(EGitRepositoryDumpState.POST_LABEL, branchNamesByCommitName);
	}
	/**
	 * Called before any commit graph nodes were removed.
	 */
	private void onPreFilterGitTree(Map<String, CommitGraphNode> nodesByName) {
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.PRE_FILTER_GIT_TREE, nodesByName);
	}
	/**
	 * Called after all unwanted commit graph nodes were removed.
	 */
	private void onPostFilterGitTree(Map<String, CommitGraphNode> nodesByName) {
		repoDumper.recordCommitGraph(EGitRepositoryDumpState.POST_FILTER_GIT_TREE, nodesByName);
	}
	/**
	 * Called after all filtered nodes were inserted into the commit tree.
	 */
	private void onPostInsertCommitTreeNodes(IChangeRetrieverCommitTree commitTree) {
		repoDumper.recordCommitTree(EGitRepositoryDumpState.POST_INSERT_COMMIT_TREE_NODES, commitTree);
	}
	/**
	 * Called before the {@link RepositoryNeedsRollbackException} is thrown.
	 */
	private void onRepositoryNeedsRollbackException(RepositoryNeedsRollbackException rollbackException) {
		repoDumper.recordRollbackException(rollbackException);
		repoDumper.performDump();
	}

	/**
	 * A git repository state that is identified by a 32 bit murmur hash. This hash will be calculated by the hashes and
	 * refnames of all refs in the repository
	 *
	 * @param hash the 32 bit murmur hash
	 */
	@IndexValueClass
	private record GitRepositoryState(int hash) implements IRepositoryState {
	}

	/**
	 * @param nodesByName    All commits of the current analysis run. Commits that do not match
	 *                       the configured import
	 *                       branches are filtered out again before inserting them into the
	 *                       commit tree.
	 * @param branchHeadRefs All refs that point to the heads of branch revisions.
	 */
	public record RawCommitGraph(Map<String, CommitGraphNode> nodesByName, Collection<BranchHeadRef> branchHeadRefs) {
	}

	/**
	 * @param isConsistent   whether the commit tree and git commit are consistent w.r.t. their branch values and their
	 *                       parent commits
	 * @param existsInGitRepo whether the commit tree's commit is still part of the git repository
	 * @param warning        a warning if the commit tree node is inconsistent with git or the empty string if it's
	 *                       consistent
	 */
	private record CommitNodeConsistencyCheck(boolean isConsistent, boolean existsInGitRepo, String warning) {
	}
}
