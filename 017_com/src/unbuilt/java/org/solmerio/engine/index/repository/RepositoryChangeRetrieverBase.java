package org.solmerio.engine.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;

import com.melnevo.index.repository.RepositoryChangeInfo;

import com.melnevo.index.repository.RepositoryChangeEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.repository.coarse.CoarseRepositoryConnection;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for retrieving changes from any kind of repository (SVN, Git, etc.).
 * 
 * When the storage becomes inconsistent or the current state unreliable, a
 * {@link RollbackRequestedCommitDescriptor} is returned.
 */
public abstract class RepositoryChangeRetrieverBase extends PeriodicAnalysisStepBase {

	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name */
	public static final String HIDDEN_ELEMENT_CONNECTOR_PARAMETER = "hidden-element-connector";

	/** Parameter name */
	public static final String KEEP_EMPTY_COMMITS_PARAMETER = "keep-empty-commits";

	/** Parameter name */
	public static final String BRANCH_RENAME_PATTERN_PARAMETER = "branch-rename-pattern";

	/** Path used as dummy for empty commits. */
	public static final String EMPTY_CHANGES_DUMMY_PATH = "###empty###";

	/** Single change index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-repositorychanges")
	private RepositoryChangeIndex localChangeIndex;

	/** Local mirror of the commit tree. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** Timestamp corrections for commits imported from other sources. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Index for first code commit on a branch. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/** Index of revisions and the corresponding commits. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryRevisionIndex revisionIndex;

	/** Meta index of the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** Collection of all database entries to write. */
	private final PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> seenRevisions = new PairList<>();

	/** Collection of all change entries to write. */
	private final List<RepositoryChangeEntry> changeEntriesToAdd = new ArrayList<>();

	/**
	 * Specifies whether elements should be connected by deriving also hidden
	 * elements (folders).
	 */
	@StepParameter(value = HIDDEN_ELEMENT_CONNECTOR_PARAMETER, optional = true)
	protected boolean hiddenElementConnector = false;

	/**
	 * Specifies whether empty commits should be retained (i.e. commits without any
	 * changes). By default empty commits are not retained.
	 */
	@StepParameter(value = KEEP_EMPTY_COMMITS_PARAMETER, optional = true)
	private boolean keepEmptyCommits = false;

	/** Collection of from-to pairs for branch renames */
	@StepParameter(value = BRANCH_RENAME_PATTERN_PARAMETER, optional = true)
	private final PairList<String, String> branchTransformationInput = new PairList<>();

	/** Facade to commit tree, used to support unrenaming branch names. */
	private BranchRenamingCommitTreeFacade branchRenamingFacade;

	/** Connection to the repository. Is set only at start of execute(). */
	private IRepositoryConnection repositoryConnection;

	/**
	 * Rescheduling is allowed only when there is a scheduling commit, because a job without an
	 * input commit would be rescheduled again with no input and never end.
	 */
	@Override
	public boolean shouldRescheduleOnError(Throwable t) {
		// We should only reschedule, if we have an input commit (otherwise
		// reschedule would cause an infinite loop).
		return getSchedulingCommit() != null;
	}

	/**
	 * We either reschedule input commit or return null to indicate there is
	 * nothing to do.
	 */
	@Override
	protected CommitDescriptor executeWithCommitResult() throws StorageException, RepositoryNeedsRescheduleException {
		// Invalid rename pairs are logged and skipped here, so a bad pattern never stops the step.
		// It only leaves that branch unrenamed.
		StringTransformation branchTransformation = prepareBranchTransformationPattern();

		CommitDescriptor originalInputCommit = getSchedulingCommit();

		LOGGER.debug("Scheduled with input commit " + getSchedulingCommit());

		try {
			// The plain connection from the subclass may be wrapped in a coarse connection,
			// depending on the project meta index and the commit tree. The finally block below
			// always closes whichever connection is stored in the field.
			repositoryConnection = CoarseRepositoryConnection.createCoarseRepositoryConnectionIfConfigured(
					createRepositoryConnection(), projectMetaIndex, commitTreeIndex);
		} catch (RepositoryNeedsRescheduleException e) {
			// A reschedule in this step means that the connection is not
			// available (e.g. deliberately postponed). We pass this
			// request up unchanged.
			throw e;
		} catch (RepositoryException e) {
			// Could not create connection. We reset the commit tree in the hope, that the
			// problem solves itself.

			LOGGER.error("Could not create repository connection: " + e.getMessage(), e);
			LOGGER.error("Repository connection not available (probably a problem during initialization). "
					+ "Resetting commit tree commit " + originalInputCommit);

			// Connection creation failed before the commit tree was touched. The reset still
			// clears the scheduled node of the input commit and the last-expanded timestamp, so a
			// later run can expand and schedule again.
			return resetCommitTreeWithOutputCommit(originalInputCommit);
		}

		// Everything after the connection exists runs in this try, so the finally block closes the
		// connection on every path, including rollback and reschedule.
		try {
			branchRenamingFacade = new BranchRenamingCommitTreeFacade(branchTransformation, commitTreeIndex);

			// When there is no input commit, the call only collects scheduling hints and processes
			// no commit.
			RichCommitDescriptor outputCommit = findAndProcessNextCommitNode(originalInputCommit == null);
			// Revisions and change entries are collected in memory and written only after
			// processing succeeds. An exception before this point leaves both indexes unchanged.
			revisionIndex.addValues(seenRevisions);
			localChangeIndex.addChangedFiles(changeEntriesToAdd);

			return outputCommit;
		} catch (RepositoryNeedsRollbackException e) {
			// The rollback exception raised during processing is passed along, so the returned
			// descriptor carries it together with any exception raised by the reset itself.
			return resetCommitTreeWithOutputCommit(originalInputCommit, e);
		} catch (RepositoryNeedsRescheduleException e) {
			// A reschedule in this step means that the connection is not
			// available (e.g. deliberately postponed). We pass this
			// request up unchanged.
			throw e;
		} catch (RepositoryException e) {
			// General repository errors do not request a rollback. The reset returns null unless
			// the reset itself finds an inconsistency.
			LOGGER.error(e.getMessage(), e);
			return resetCommitTreeWithOutputCommit(originalInputCommit);
		} catch (Throwable t) {
			// Any other throwable is caught as well, so the commit tree is still reset and the
			// connection closed. The job then ends with a null or rollback result instead of an
			// exception.
			LOGGER.fatal(
					"Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, but might fail again!");
			LOGGER.error(t.getMessage(), t);
			return resetCommitTreeWithOutputCommit(originalInputCommit);
		} finally {
			try {
				// If creating the connection fails, the method returns before this try block, so
				// the field is always set here.
				repositoryConnection.close();
			} catch (RepositoryException e) {
				LOGGER.error("Error while closing repository connection: " + e.getMessage(), e);
			}
		}
	}

	/** Create transformation pattern for branch renames. */
	private StringTransformation prepareBranchTransformationPattern() {
		StringTransformation branchTransformation = new StringTransformation();
		for (int i = 0; i < branchTransformationInput.size(); ++i) {
			try {
				// Pairs are added in input order, so the order of the configured pairs is the
				// order given to the transformation.
				branchTransformation.add(branchTransformationInput.getFirst(i), branchTransformationInput.getSecond(i));
			} catch (SolmeRioException e) {
				LOGGER.error("Skipping invalid branch transformation " + branchTransformationInput.getFirst(i) + " -> "
						+ branchTransformationInput.getSecond(i));
			}
		}
		return branchTransformation;
	}

	/**
	 * Create repository connection. Implementing classes can throw different types
	 * of (special-purpose) exceptions, which are interpreted by
	 * {@link RepositoryChangeRetrieverBase}. See {@link RepositoryException} for
	 * general errors, {@link RepositoryNeedsRescheduleException} for errors that
	 * require only rescheduling of the current job and {@link StorageException} for
	 * general storage/configuration problems that cannot be solved by rollback.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException;

	/**
	 * Ensure that we do not leave an inconsistent state in the commit tree when
	 * returning early and return a {@link RollbackRequestedCommitDescriptor}.
	 */
	private CommitDescriptor resetCommitTreeWithOutputCommit(CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException... previousRollbackExceptions)
			throws StorageException {

		// The varargs array is copied into a mutable list because an exception from the reset may
		// need to be appended.
		List<RepositoryNeedsRollbackException> allRollbackExceptions = new ArrayList<>(
				Arrays.asList(previousRollbackExceptions));

		try {
			RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, commitTreeIndex);
		} catch (RepositoryNeedsRollbackException e) {
			allRollbackExceptions.add(e);
		}

		// No rollback exception was raised by the processing or the reset, so null is returned and
		// nothing is scheduled.
		if (allRollbackExceptions.isEmpty()) {
			// If we reached a consistent state, we can simply terminate.
			return null;
		}

		RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
				.createForExceptions(allRollbackExceptions);
		LOGGER.warn(rollbackRequestCommit.getRollbackReason());
		return rollbackRequestCommit;
	}

	/**
	 * Find next commit node and process it, storing the result. In case the next
	 * node is not yet available locally, expand the commit tree. If no node can be
	 * selected, return a hints-only result, or null if there are no hints.
	 * 
	 * @param hintsOnly
	 *            If set, this will only retrieve scheduling hints without actually
	 *            processing this. Set this if we have no input commit to schedule.
	 */
	private RichCommitDescriptor findAndProcessNextCommitNode(boolean hintsOnly)
			throws RepositoryException, StorageException {

		// Clearing the timestamp makes the tree count as not recently expanded, so the extraction
		// below expands it and hints can include new remote commits.
		if (hintsOnly) {
			// Force expansion if we only want hints
			branchRenamingFacade.resetLastExpandedTimestamp();
		}

		// Create timestamp adjuster used to adjust the commit tree nodes.
		AdjustAllCommits commitTreeNodeAdjuster = new AdjustAllCommits(timestampAdjustmentIndex);

		// Announced branch names force an expansion even if the tree was expanded recently.
		// Timestamps are then adjusted on all raw nodes before persisting, so stored nodes always
		// carry adjusted times.
		if (branchRenamingFacade.isForceExpansionPending()) {
			// Need to expand the commit tree, because new branch names were announced.
			RepositoryChangeRetrieverUtils.expandCommitTree(branchRenamingFacade,
					repositoryConnection::expandCommitTree);
			commitTreeNodeAdjuster.adjustTimestamps(branchRenamingFacade.getAllRawNodes());
			branchRenamingFacade.persist();
		}

		CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(
				branchRenamingFacade, getSchedulingCommit(),
				commitTree -> repositoryConnection.expandCommitTree(commitTree), commitTreeNodeAdjuster);

		// In hints-only mode, a selected node is still left unprocessed.
		if (hintsOnly || commitTreeNode == null) {
			return createHintsOnlyCommitResult();
		}

		// This method adds the revision to the seen revisions even when the commit turns out to be
		// empty, so the revision index also records empty commits.
		boolean storeResult = processAndStoreCommit(commitTreeNode);

		// An empty commit is marked empty and no result commit is returned for it. The second
		// extraction with a null input may pick up or expand to reach nodes on a new branch.
		if (!storeResult) {
			// Even though we have no changes, we might still be on a new branch
			RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(branchRenamingFacade, null,
					commitTree -> repositoryConnection.expandCommitTree(commitTree), commitTreeNodeAdjuster);

			// Since we did not actually process a commit, we might, however, need to
			// return new scheduling hints for branches to consider.
			return createHintsOnlyCommitResult();
		}

		RichCommitDescriptor resultCommit = RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode,
				branchRenamingFacade, commitTreeNodeAdjuster, commitTree -> repositoryConnection.expandCommitTree(
						commitTree));

		// The flag is set only when the index reports that this commit was newly inserted as the
		// first code commit.
		if (firstCodeCommitIndex.insertCodeCommit(resultCommit)) {
			// Schedules all external data triggers to be run again if we have found a first
			// real code commit.
			resultCommit.setScheduleExternalDataTriggers(true);
		}
		return resultCommit;
	}

	/**
	 * If no commit was selected, we create a hints-only return commit and either
	 * return that or, in case there is also no hints, return null.
	 */
	private RichCommitDescriptor createHintsOnlyCommitResult() throws StorageException {
		// The facade fills both lists, and the updated schedule state is persisted before the
		// empty check. Scheduling changes are therefore stored even when null is returned.
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		branchRenamingFacade.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);
		branchRenamingFacade.persist();

		if (schedulingHints.isEmpty() && schedulingPreAnnouncements.isEmpty()) {
			return null;
		}
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	/**
	 * Process and store the changes of a commit tree node by scanning the
	 * repository. If the commit contains changes, store these changes, mark the
	 * node as processed and return true. If the commit is empty, it is marked as
	 * empty and false is returned.
	 */
	private boolean processAndStoreCommit(CommitTreeNode commitTreeNode) throws RepositoryException {

		// This runs before the changes are looked at, so the revision index maps the revision to
		// its adjusted commit whether or not the commit is kept.
		addToSeenRevisions(commitTreeNode);

		List<CommitTreeNode> nonEmptyParents = commitTreeNode.getNonEmptyParents();
		boolean hadChanges;
		// A node with no non-empty parent, such as the first commit, has nothing to diff against.
		// Its full file set is crawled and always counts as having changes.
		if (nonEmptyParents.isEmpty()) {
			crawlRootCommit(commitTreeNode);
			hadChanges = true;
		} else {
			// Only the first non-empty parent is diffed, so for a merge the changes are relative
			// to that parent alone.
			hadChanges = processChanges(commitTreeNode, nonEmptyParents.get(0));
		}

		if (hadChanges) {
			commitTreeNode.setProcessed();
		} else {
			commitTreeNode.setEmpty();
		}

		return hadChanges;
	}

	/**
	 * Process the actual changes of a commit tree node, which are between its
	 * revision and its first non-empty parent.
	 *
	 * @return Flag whether the commit had any changes that should be represented in
	 *         the {@link RichCommitDescriptor}/a {@link CommitDescriptor}
	 */
	private boolean processChanges(CommitTreeNode commitTreeNode, CommitTreeNode firstNonEmptyParent)
			throws RepositoryException {

		CommitTreeRevision revision = commitTreeNode.getRevision();

		LOGGER.info("Scanning for changes at revision " + revision + " in "
				+ repositoryConnection.getLocationDescription());

		// Here we need to pass the branch name before renaming. This way we
		// do not need to deal with pre-image information.
		// This is important to capture the state on the predecessor commit.
		RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(
				branchRenamingFacade.unrenameBranch(revision),
				branchRenamingFacade.unrenameBranch(firstNonEmptyParent.getRevision()));

		// A null change set is always dropped. An empty one is kept only when empty commits are
		// configured or the node has a parent on another branch; && binds tighter than ||.
		if (changeSet == null || changeSet.isEmpty() && !shouldKeepEmptyCommit(commitTreeNode)) {
			return false;
		}

		// Here we need to store the result after renaming. This way
		// we do not need to deal with post-image information when
		// tracing changes.
		// The commit descriptor stored on the changeset, also needs this
		// information.
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());
		// The descriptor uses the renamed branch and the adjusted timestamp, not the remote values
		// given to getChangeSet.
		changeSet.setCommit(commit);

		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
			RepositoryChangeEntry entry = new RepositoryChangeEntry(path, revision.getRevision(), commit, changeInfo);
			entries.add(entry);
		}

		// A kept commit with no paths gets one dummy entry, so the index still records that the
		// commit was queried.
		ensureEntriesNotEmptyAndAdd(revision, commit, entries);
		return true;
	}

	/**
	 * When we reach a commit without non-empty parents, we will perform a full crawl
	 * of the repository and add it as though it was a single commit
	 */
	private void crawlRootCommit(CommitTreeNode commitTreeNode) throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();

		LOGGER.info("Performing full crawl on revision " + revision + " in repository "
				+ repositoryConnection.getConnectionIdentifier());

		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(),
				commitTreeNode.getAdjustedTimestamp().getAsLong());

		// Pass the unrenamed branch name here because we are working directly on the repository.
		Set<String> paths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(revision));

		// Translate every file into an added change entry, using the result commit
		// since we do no changes on unadjusted remote commit descriptors.
		Set<RepositoryChangeEntry> entries = paths.stream().map(path -> new RepositoryChangeEntry(path,
				revision.getRevision(), ERepositoryChangeType.ADD, commit, null, null)).collect(Collectors.toSet());

		// Collecting into a set drops duplicate entries. An empty crawl still produces the dummy
		// entry.
		ensureEntriesNotEmptyAndAdd(revision, commit, new ArrayList<>(entries));
	}

	/**
	 * Return whether a commit with empty changes should be kept and thus saved in
	 * the repository (either through a parent change entry with commit-id pointing
	 * to it or a "fake" empty change entry only for this commit)
	 */
	private boolean shouldKeepEmptyCommit(CommitTreeNode commitTreeNode) {
		// Without this exception, a commit with a parent on another branch and no changes would be
		// dropped, and that cross-branch parent link would be lost.
		return keepEmptyCommits || commitTreeNode.hasParentOnOtherBranch();
	}

	/**
	 * If a commit has only an empty list of change entries, add a dummy change
	 * entry, so we know the repository was queried for changes anyways, but did
	 * not contain any.
	 */
	private void ensureEntriesNotEmptyAndAdd(CommitTreeRevision revision, CommitDescriptor commit,
			List<RepositoryChangeEntry> entries) {
		if (entries.isEmpty()) {
			entries.add(new RepositoryChangeEntry(EMPTY_CHANGES_DUMMY_PATH, revision.getRevision(),
					ERepositoryChangeType.ADD, commit));
		}
		changeEntriesToAdd.addAll(entries);
	}

	/**
	 * Add revision and corresponding commit to the ones that were seen during
	 * execution.
	 */
	private void addToSeenRevisions(CommitTreeNode commitTreeNode) {
		String revision = commitTreeNode.getRevision().getRevision();
		String repositoryIdentifier = repositoryConnection.getConnectionIdentifier();
		CommitDescriptor adjustedCommit = commitTreeNode.getAdjustedCommitDescriptor();

		seenRevisions.add(new RepositoryRevisionIndex.RevisionAndRepository(revision, repositoryIdentifier),
				adjustedCommit);
	}

}
