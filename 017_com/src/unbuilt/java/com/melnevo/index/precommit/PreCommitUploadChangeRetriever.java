/*
 * Feeds pre-commit uploads into a dedicated commit tree while the project's staging-index lock is
 * held. For each commit, addNode reads the upload's stored parent from the staging branching layer
 * and treats it as an injected parent when it sits on another branch. A missing injected parent,
 * or a parentless commit on a branch that already has revisions, raises a rollback for that
 * branch. The node adjuster then withholds nodes whose injected parent is not yet in the commit
 * descriptor index, along with their descendants.
 */
package com.melnevo.index.precommit;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.jspecify.annotations.Nullable;

/**
 * A change retriever for "Pre-Commit Uploads", i.e. virtual commits that are
 * uploaded from a developer's workspace. A pre-commit may be attached below an
 * injected parent commit on another branch.
 */
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix used for revisions of this repository */
	/* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

	/** The repository identifier, always the same. */
	public static final String REPOSITORY_IDENTIFIER = "precommit";

	/**
	 * Staging branching layer, read by determineInjectedParent and handed to the base class
	 * through getUploadBranchingLayer.
	 */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer preCommitUploadBranchingLayer;

	/**
	 * Read-write commit tree dedicated to pre-commits, exposed to the base class via
	 * getCommitTreeIndex.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "precommit-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	/** Executes the change retriever while holding the staging index lock. */
	protected Collection<IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever() throws Exception {
		// The lock spans the whole base run, and try-with-resources releases it even when the run
		// throws.
		try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(getLockProvider(),
				getProjectId())) {
			return super.executeChangeRetriever();
		}
	}

	@Override
	protected ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree, ParentedCommitDescriptor commit,
									  List<CommitTreeRevision> parentRevisions) throws StorageException, RepositoryNeedsRollbackException {
		CommitDescriptor injectedParent = determineInjectedParent(commit);
		if (injectedParent != null) {
			// An injected parent must already be a known commit; otherwise the pre-commit branch
			// is rolled back, and its name is the only key of the rollback map.
			if (commitDescriptorIndex.getCommit(injectedParent) == null) {
				throw new RepositoryNeedsRollbackException("The injected parent commit " + injectedParent +
						" does not exist! Resetting pre-commits on branch " + commit.getBranchName(), Collections.singletonMap(commit.getBranchName(), 1L));
			}
		}

		Optional<String> latestOnBranch = commitTree.getLatestContainedRevisionForBranch(commit.getBranchName());
		// Once a branch holds revisions, each further commit on it must list parents; a parentless
		// one would start an unconnected node, so the branch is rolled back instead.
		if (latestOnBranch.isPresent()) {
			if (parentRevisions.isEmpty()) {
				throw new RepositoryNeedsRollbackException("Added commit " + commit +
						" should reference latest revision " + latestOnBranch.get() + " has no parents! Resetting pre-commits on branch " + commit.getBranchName(), Collections.singletonMap(commit.getBranchName(), 1L));
			}
		}
		// A null injected parent means the commit only has ordinary parents on its own branch.
		return commitTree.addNode(toCommitTreeRevision(commit.getCommit()), commit.getTimestamp(),
				parentRevisions, CCSMAssert::fail, injectedParent);
	}

	private @Nullable CommitDescriptor determineInjectedParent(ParentedCommitDescriptor commit) throws StorageException {
		// The store is opened as of the commit's branch and timestamp, so it returns the upload
		// data staged for exactly that commit.
		IStore storeForCommit =
				preCommitUploadBranchingLayer.openStore(
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		PreCommitUploadCommit commitInfo = new PreCommitUploadStagingIndex(storeForCommit).getCommitInfo();
		CCSMAssert.isNotNull(commitInfo, "commitInfo for " + commit + " was unexpectedly null");
		CommitDescriptor injectedParent = commitInfo.getParentCommit();
		// A parent on the same branch is already covered by the ordinary parent revisions, so it
		// is not injected.
		if (injectedParent.isOnSameBranchAs(commit.getCommit())) {
			return null;
		}
		return injectedParent;
	}

	@Override
	protected void validateLatestContainedRevisionForBranch(@Nullable String latestContainedRevisionForBranch,
															ParentedCommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// Pre-commit branches are checked in addNode instead, so they are skipped here.
		if (PreCommitUtils.isPrecommitBranchName(commit.getBranchName())) {
			// Our Pre-Commit Changeretriever handles this on its own
			return;
		}
		// On other branches the latest contained revision must be this commit's timestamp as text.
		// For example, latest "1000" with timestamp 2000 throws, while null or "2000" passes.
		if (latestContainedRevisionForBranch != null && !latestContainedRevisionForBranch.equals(String.valueOf(commit.getTimestamp()))) {
			throw new RepositoryNeedsRollbackException(("Earlier commit '%s' present on this precommit branch, " +
			"which needs to be rolled back.").formatted(commit.getTimestamp()), Collections.singletonMap(commit.getBranchName(), 1L));
		}
	}

	@Override
	protected boolean isCodeUpload() {
		return true;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return preCommitUploadBranchingLayer;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// A fresh adjuster is built on each call from the base class's timestamp adjustment and
		// commit descriptor indexes.
		return new AdjustAllCommitsForPreCommit(timestampAdjustmentIndex, commitDescriptorIndex);
	}

	/**
	 * Adjuster for the CommitTreeIndex that performs the basic adjustments defined in {@link AdjustAllCommits},
	 * but also takes care that precommit uploads that are based on commits that are not present yet
	 * and their children are not evaluated until that commit is known to Melnevo.
	 */
	private static class AdjustAllCommitsForPreCommit extends AdjustAllCommits {

		private final CommitDescriptorIndex commitDescriptorIndex;

		private AdjustAllCommitsForPreCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
											 CommitDescriptorIndex commitDescriptorIndex) {
			super(timestampAdjustmentIndex);
			this.commitDescriptorIndex = commitDescriptorIndex;
		}

		/**
		 * Blocking spreads in list order: a node is dropped when its injected parent is unknown or
		 * when any parent was dropped earlier. For example, with [A (unknown injected parent), B
		 * (child of A), C], the result is [C]. A child listed before its blocked parent is not
		 * caught.
		 */
		@Override
		protected List<CommitTreeNode> filterNodesToAdjust(List<CommitTreeNode> nodesToAdjust) {
			List<CommitTreeNode> result = new ArrayList<>();
			Set<CommitTreeRevision> blockedRevisions = new HashSet<>();

			for (CommitTreeNode node : nodesToAdjust) {
				if (hasInjectedParentThatIsNotYetKnown(node) || node.getParentRevisions().stream().anyMatch(blockedRevisions::contains)) {
					blockedRevisions.add(node.getRevision());
				} else {
					result.add(node);
				}
			}
			return result;
		}

		private boolean hasInjectedParentThatIsNotYetKnown(CommitTreeNode node) {
			try {
				CommitDescriptor injectedParent = node.getInjectedParent();
				// A storage failure counts as an unknown parent, so the node is held back rather
				// than adjusted.
				return injectedParent != null && commitDescriptorIndex.getCommit(injectedParent) == null;
			} catch (StorageException e) {
				LOGGER.error("Had storage exception while checking for branch existence!", e);
				//better to skip the node than to store it!
				return true;
			}
		}
	}
}
