package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.repository.RepositoryChangeSet;

import com.google.common.base.Preconditions;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Calculates changesets for individual commits in a repository.
 */
public final class RepositoryChangeSetCalculator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Placeholder path for a commit that produced no entries, so the commit is still stored.
	 * Processors detect it by the key prefix, so renaming it changes what they treat as an empty
	 * commit.
	 */
	public static final UniformPath EMPTY_CHANGES_DUMMY_PATH = UniformPath.ofSegments("###empty###");

	private final CommitDescriptorIndex commitDescriptorIndex;
	private final EEmptyCommitsStrategy keepEmptyCommitsStrategy;
	private final BranchRenamingCommitTreeFacade branchRenamingFacade;
	private final IRepositoryConnection repositoryConnection;
	private final CommitDescriptor schedulingCommit;
	private final CommitTreeNode commitTreeNode;

	/** The list of {@link RepositoryChangeEntry}s to be committed. */
	private final List<RepositoryChangeEntry> changeEntriesToAdd = new ArrayList<>();

	/**
	 * Calculates the changes that happened in the given {@link CommitTreeNode}.
	 *
	 * @param commitDescriptorIndex      the commit descriptor index
	 * @param keepEmptyCommitsStrategy   the strategy to use for empty commits
	 * @param branchRenamingFacade       the BranchRenaming mapper
	 * @param repositoryConnection       the repository connection used to retrieve the changes
	 * @param commitTreeNode             the commit tree node to calculate the changeset for
	 * @param schedulingCommit           the commit the change was scheduled for
	 * @throws RepositoryException if the changes cannot be retrieved from the repository
	 */
	public static Result calculateChangeSet(CommitDescriptorIndex commitDescriptorIndex,
			EEmptyCommitsStrategy keepEmptyCommitsStrategy,
			BranchRenamingCommitTreeFacade branchRenamingFacade, IRepositoryConnection repositoryConnection,
			CommitDescriptor schedulingCommit, CommitTreeNode commitTreeNode) throws RepositoryException, StorageException {
		return new RepositoryChangeSetCalculator(commitDescriptorIndex, keepEmptyCommitsStrategy, branchRenamingFacade,
				repositoryConnection, schedulingCommit, commitTreeNode).calculateChangeSet();
	}

	private RepositoryChangeSetCalculator(CommitDescriptorIndex commitDescriptorIndex,
			EEmptyCommitsStrategy keepEmptyCommitsStrategy, BranchRenamingCommitTreeFacade branchRenamingFacade,
			IRepositoryConnection repositoryConnection, CommitDescriptor schedulingCommit,
			CommitTreeNode commitTreeNode) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.keepEmptyCommitsStrategy = keepEmptyCommitsStrategy;
		this.branchRenamingFacade = branchRenamingFacade;
		this.repositoryConnection = repositoryConnection;
		this.schedulingCommit = schedulingCommit;
		this.commitTreeNode = commitTreeNode;
	}

	/**
	 * Calculates the change set.
	 *
	 * @return whether the commit was empty, together with the calculated change entries
	 */
	private Result calculateChangeSet() throws RepositoryException, StorageException {
		// Result is built once per instance; the entry list is handed out as is, so the calculator
		// must not be reused afterwards.
		boolean wasEmpty = calculateChangeEntriesForNode(commitTreeNode);
		return new Result(wasEmpty, changeEntriesToAdd);
	}

	/**
	 * Calculates the changes for the given node.
	 *
	 * @param commitTreeNode    the tree node to calculate the changes for
	 * @return whether the changes for the given node are empty
	 */
	private boolean calculateChangeEntriesForNode(CommitTreeNode commitTreeNode) throws StorageException, RepositoryException {
		List<? extends ICommitTreeNode> nonEmptyParents = determineNonEmptyParentsIncludingForkInformation(commitTreeNode,
				repositoryConnection, commitDescriptorIndex, branchRenamingFacade);
		// No usable parent, not even inherited fork information, means the node is handled as a
		// root and fully crawled. A root is never reported as empty, because at least the dummy
		// entry is always added.
		if (nonEmptyParents.isEmpty()) {
			calculateChangeEntriesForRootCommit(commitTreeNode);
			return false;
		} else {
			// Only the first non-empty parent is diffed against; further parents of a merge are
			// ignored here.
			return calculateChangeEntriesForNonRootCommit(commitTreeNode, nonEmptyParents.getFirst());
		}
	}

	/**
	 * Returns the list of first-parents that are not marked as "empty" in the {@link #commitDescriptorIndex}. So, if
	 * one of the parents has already been scheduled for processing (but is not marked as "empty"), we still select it
	 * for further CRUD of changes.
	 * <p>
	 * For the first commit on a given branch, we can inherit the fork information from the previous index run: Note
	 * that the {@link BranchRenamingCommitTreeFacade} ensures that previous commits are renamed consistently - e.g.,
	 * previous versions of the same commit on "branch" will also be on "branch2" if "branch" was renamed to "branch2".
	 * So, we can just inherit the information for the fork point.
	 */
	public static List<? extends ICommitTreeNode> determineNonEmptyParentsIncludingForkInformation(
			ICommitTreeNode commitTreeNode, IRepositoryConnection repositoryConnection,
			CommitDescriptorIndex commitDescriptorIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = commitTreeNode.getNonEmptyParents();
		if (nonEmptyParents.isEmpty()) {
			LOGGER.debug("No non empty parents for commit revision {} found. Parent revisions: {}",
					commitTreeNode.getRevision(), commitTreeNode.getParentRevisions());
		}
		// Inheriting only happens when the node has no non-empty parent of its own, so existing
		// parents always take precedence.
		if (nonEmptyParents.isEmpty() && repositoryConnection.shouldInheritForkInformation()) {
			nonEmptyParents = determineParentsFromInheritedForkInformation(
					commitTreeNode.getRevision().getBranchName(), commitDescriptorIndex, branchRenamingFacade);
		}
		return nonEmptyParents;
	}

	/**
	 * Tries to reconstruct the fork information by searching for the first commit on the given branch and then checking
	 * for the last commit on the parent branch at the time of the fork (i.e., right before the first commit on the new
	 * branch).
	 */
	private static List<ICommitTreeNode> determineParentsFromInheritedForkInformation(String currentBranchName,
			CommitDescriptorIndex commitDescriptorIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<ParentedCommitDescriptor> allNodesOnBranch = commitDescriptorIndex.getCommitsForBranch(currentBranchName);
		if (allNodesOnBranch.isEmpty()) {
			return Collections.emptyList();
		}
		// Taken as the earliest commit on the branch; this relies on the index returning commits
		// in chronological order.
		ParentedCommitDescriptor firstCommitOnBranch = allNodesOnBranch.getFirst();
		CommitDescriptor firstParentCommit = firstCommitOnBranch.getFirstParentCommit();
		if (firstParentCommit == null) {
			// most likely orphan commit
			return Collections.emptyList();
		}
		// A first commit whose parent is on the same branch would mean the branch has an earlier
		// commit, which contradicts taking the first list element.
		if (firstParentCommit.isOnBranch(currentBranchName)) {
			throw new AssertionError("Expected first commit " + firstCommitOnBranch
					+ " to have a parent from a different branch, but both are on the same branch.");
		}
		String otherBranchName = firstParentCommit.getBranchName();
		// this is where the branch was created -> we take the last commit before
		// on the other branch. we need to use the renamed branch name here
		Optional<String> latestRevision = branchRenamingFacade.resolveLatestRevisionBefore(otherBranchName,
				firstParentCommit.getTimestamp());
		return latestRevision.map(s -> Collections.singletonList(
				branchRenamingFacade.getNodeByRevision(new CommitTreeRevision(s, otherBranchName))))
				.orElse(Collections.emptyList());
	}

	/**
	 * Calculates the changes for a non-root commit (i.e., just use the repository crawler to obtain the changeset).
	 *
	 * @return whether the commit is empty
	 */
	private boolean calculateChangeEntriesForNonRootCommit(CommitTreeNode commitTreeNode,
			ICommitTreeNode firstNonEmptyParent) throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();

		LOGGER.atInfo().log("Scanning for changes at revision {} in  {}", revision,
				repositoryConnection.getLocationDescription());

		// determine the diff within the separate commit
		RepositoryChangeSet changeSet = determineChangeSet(commitTreeNode, firstNonEmptyParent,
				branchRenamingFacade, repositoryConnection);

		// A null change set is treated like an empty one that is discarded. Discarded commits
		// return true and add no entries.
		if (changeSet == null || (changeSet.isEmpty() && !keepEmptyCommitsStrategy.shouldKeep(commitTreeNode))) {
			return true;
		}

		// Entries are attributed to the scheduling commit, not to the crawled revision's own
		// commit.
		changeSet.setCommit(schedulingCommit);
		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);

			// if we have copy information, we need to apply possibly renamed branches to it
			if (changeInfo.getOriginCommit() != null) {
				// The origin commit from the repository uses the unrenamed branch name; it is
				// rewritten so copies point to the branch name used in the index.
				changeInfo = new RepositoryChangeInfo(changeInfo.getOriginPath(),
						new CommitDescriptor(branchRenamingFacade.renameBranch(changeInfo.getOriginCommit().getBranchName()),
								changeInfo.getOriginCommit().getTimestamp()),
						changeInfo.getChangeType());
			}
			RepositoryChangeEntry entry = new RepositoryChangeEntry(
					UniformPathCompatibilityUtil.convert(path), revision.getRevision(), schedulingCommit,
					changeInfo, EChangeEntryOrigin.REPOSITORY_COMMIT);
			entries.add(entry);
		}

		List<RepositoryChangeEntry> nonEmptyEntries = ensureEntriesNotEmpty(
				revision, schedulingCommit, entries);

		changeEntriesToAdd.addAll(nonEmptyEntries);
		return false;
	}

	/**
	 * Retrieve the changeset between given {@link ICommitTreeNode} and the given ancestor node.
	 *
	 * @param originalNode   the Node that is currently processed
	 * @param ancestorNode   the ancestor node to collect changes for
	 * @param branchRenamingFacade the BranchRenaming mapper
	 * @return changeset between original node and ancestor node or {@code null} if the crawler did not return any changes
	 */
	@SuppressWarnings("deprecation")
	public static @Nullable RepositoryChangeSet determineChangeSet(ICommitTreeNode originalNode,
			ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
			IRepositoryConnection repositoryConnection) throws RepositoryException {
		// The implementation of this method must take the requirements of
		// repositories into account that do not support skipping revisions between
		// subsequent "getChangeSet" calls. For these repositories, it is necessary
		// to switch the context in small steps.
		if (!repositoryConnection.supportsSkipping() && originalNode.getParentRevisions().isEmpty()) {
			throw new RepositoryException("May not call this method for revision " + originalNode.getRevision() + " without parents!");
		}

		// Only getParentRevisions().getFirst() is compared; a match on a later merge parent still
		// goes the transitive path.
		if (repositoryConnection.supportsSkipping()
				|| originalNode.getParentRevisions().getFirst().equals(ancestorNode.getRevision())) {
			// delegate if the RepositoryConnection supports skipping changes or the
			// ancestorRevision is actually the direct parent.
			return repositoryConnection.getChangeSet(branchRenamingFacade.unrenameBranch(originalNode),
					originalNode.getOriginalTimestamp(), branchRenamingFacade.unrenameBranch(ancestorNode));
		}

		// for repositories that cannot "skip revisions" between subsequently collected
		// changeSets we follow the path from node to its ancestorNode and collect
		// changeSets for each step.
		return collectChangeSetTransitively(originalNode, ancestorNode, branchRenamingFacade, repositoryConnection);
	}

	/**
	 * Use (possibly modified) {@link IRepositoryConnection} to collect changes between given originalNode and ancestorNode.
	 */
	private static @Nullable RepositoryChangeSet collectChangeSetTransitively(ICommitTreeNode originalNode,
			ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade, IRepositoryConnection repositoryConnection)
			throws RepositoryException {
		LOGGER.traceEntry("Collecting changes for revisions {} to {}.", ancestorNode.getRevision().getRevision(),
				originalNode.getRevision().getRevision());

		List<RepositoryChangeSet> changeSets = new ArrayList<>();
		// The ancestor is looked up through the facade so that its revision matches the renamed
		// revisions met while walking first parents.
		ICommitTreeNode branchRenamingAncestorNode = branchRenamingFacade.getNodeByRevision(ancestorNode.getRevision());
		Preconditions.checkNotNull(branchRenamingAncestorNode, "Failed to resolve ancestor node from " + ancestorNode);

		ICommitTreeNode node = originalNode;
		// Walks first parents only. If the ancestor lies only on a merge side, the loop ends at a
		// parentless node and returns only what was collected, with a warning.
		while (!node.getRevision().equals(branchRenamingAncestorNode.getRevision())) {
			if (node.getParentRevisions().isEmpty()) {
				LOGGER.warn("Did not find expected parent {} while traversing parent history of {}.",
						ancestorNode.getRevision(), originalNode.getRevision());
				break;
			}

			ICommitTreeNode directParent = branchRenamingFacade
					.getNodeByRevision(node.getParentRevisions().getFirst());
			Preconditions.checkNotNull(directParent, "Failed to resolve direct parent of " + node);
//noinspection deprecation
			RepositoryChangeSet localChange = repositoryConnection.getChangeSet(
					branchRenamingFacade.unrenameBranch(node), node.getOriginalTimestamp(), branchRenamingFacade
							.unrenameBranch(directParent));

			// Steps for which the connection returns null contribute nothing but the walk
			// continues.
			if (localChange != null) {
				LOGGER.debug("Adding changeset with ID {} to the list of changes between revisions {} and {}.", localChange.getRevision(),
						ancestorNode.getRevision().getRevision(), originalNode.getRevision().getRevision());
				changeSets.add(localChange);
			}

			node = directParent;
		}
		if (changeSets.isEmpty()) {
			return LOGGER.traceExit((RepositoryChangeSet)null);
		}

		// The newest step's change set is the template. Changes are applied oldest first, so later
		// steps overwrite earlier ones for the same path.
		RepositoryChangeSet changeSet = changeSets.getFirst().cloneWithoutChanges();

		// reverse the list to apply changes in correct order
		Collections.reverse(changeSets);
		changeSets.forEach(changeSet::applyChanges);

		return LOGGER.traceExit(changeSet);
	}

	/**
	 * Calculates the changes included in the given (root) commit.
	 */
	private void calculateChangeEntriesForRootCommit(CommitTreeNode commitTreeNode)
			throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		LOGGER.atInfo().log("Performing full crawl on revision {} in repository {}", revision,
				repositoryConnection.getConnectionIdentifier());
		// root revision -> crawl all entries
		Set<String> paths = repositoryConnection.crawl(
				branchRenamingFacade.unrenameBranch(commitTreeNode));

		// Collected into a set to drop duplicate paths before they are turned into entries.
		Set<RepositoryChangeEntry> entries = paths.stream()
				.map(path -> new RepositoryChangeEntry(UniformPath.parse(path),
						revision.getRevision(), ERepositoryChangeType.ADD, schedulingCommit,
						null, null, EChangeEntryOrigin.INITIAL_COMMIT))
				.collect(Collectors.toSet());

		List<RepositoryChangeEntry> nonEmptyEntries = ensureEntriesNotEmpty(
				revision, schedulingCommit, new ArrayList<>(entries));
		changeEntriesToAdd.addAll(nonEmptyEntries);
	}

	/**
	 * If the given list of changes is empty, this method will add a dummy change entry.
	 */
	private static List<RepositoryChangeEntry> ensureEntriesNotEmpty(CommitTreeRevision revision,
			CommitDescriptor commit, List<RepositoryChangeEntry> entries) {
		// An empty list is replaced by a single dummy entry, so every calculated commit yields at
		// least one entry.
		if (!entries.isEmpty()) {
			return entries;
		}
		return List.of(new RepositoryChangeEntry(EMPTY_CHANGES_DUMMY_PATH,
				revision.getRevision(), ERepositoryChangeType.ADD, commit,
				EChangeEntryOrigin.INITIAL_COMMIT));
	}

	/**
	 * Describes the strategies to use for commits/revisions without file changes.
	 */
	public enum EEmptyCommitsStrategy {
		KEEP_EMPTY_COMMITS, DISCARD_EMPTY_COMMITS;

		public static EEmptyCommitsStrategy of(boolean keep) {
			if (keep) {
				return KEEP_EMPTY_COMMITS;
			}
			return DISCARD_EMPTY_COMMITS;
		}

		/**
		 * Returns whether the given commit should be kept.
		 *
		 * @param commitTreeNode the commit tree node.
		 */
		public boolean shouldKeep(CommitTreeNode commitTreeNode) {
			return switch (this) {
				case KEEP_EMPTY_COMMITS -> true;
				// Even when discarding, an empty commit is kept if it has a parent on another
				// branch, since it marks a branch point.
				case DISCARD_EMPTY_COMMITS -> commitTreeNode.hasParentOnOtherBranch();
			};
		}
	}

	/**
	 * The result of the change set calculation.
	 *
	 * @param wasEmpty whether the commit was empty
	 * @param changeEntriesToAdd the change entries that were calculated
	 */
	public record Result(boolean wasEmpty, List<RepositoryChangeEntry> changeEntriesToAdd) {
	}
}
