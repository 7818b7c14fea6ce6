package com.melnevo.index.precommit;

import com.google.common.base.Preconditions;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Attaches pre-commit requests as nodes of pre-commit branches to an eligible base commit. Requests for which none of
 * the revision hints is an eligible base commit are discarded.
 */
@NullMarked
public class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read-write because requests are discarded or rolled forward here.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@IndexAccess.Named(name = "precommit-uploads-commit-tree", mode = EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Read-only: this retriever only looks up eligibility; marking happens elsewhere.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;

	/**
	 * Records per pre-commit branch the base commit it was started from, to detect base changes on
	 * later requests.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreCommitBaseCommitsIndex baseRevisionsIndex;

	@Override
	protected Collection<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		return activeRequestsIndex.getPreCommitCommits();
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected @Nullable ICommitTreeNode addNode(
			IChangeRetrieverCommitTree commitTree,
			CommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException, RepositoryNeedsRollbackException {

		// Only pre-commit branch commits are handled; anything else is a programming error and
		// fails fast.
		Preconditions.checkArgument(PreCommitUtils.isPrecommitCommit(commit), "Not on pre-commit branch: %s", commit);
		PreCommitRequest request = activeRequestsIndex.getRequest(commit).orElse(null);
		// A missing request is skipped without discarding, since there is nothing left to discard.
		if (request == null) {
			LOGGER.warn("No active pre-commit request found for {}. Skipping it.", commit);
			return null;
		}

		LOGGER.info("Processing pre-commit request for {}", commit);

		CommitDescriptor baseCommit = pickBaseCommit(request.revisionHints(), commit.getTimestamp()).orElse(null);
		if (baseCommit == null) {
			LOGGER.warn("No eligible base commit found among revision hints {}. Discarding request.",
					request.revisionHints());
			// The request is discarded so it is not retried on every run with the same unusable
			// hints.
			activeRequestsIndex.discardRequest(commit);
			return null;
		}

		// Another commit is only added to an existing pre-commit branch if the branch already has a node and its
		// base commit has not changed. Otherwise, the branch is rolled back or started anew off the base commit.
		String preCommitBranchName = commit.getBranchName();
		CommitDescriptor previousBaseCommit = baseRevisionsIndex.getBaseCommit(preCommitBranchName).orElse(null);
		boolean preCommitBranchHasNode =
				commitTree.getLatestContainedRevisionForBranch(preCommitBranchName).isPresent();

		// Both conditions are needed: a remembered base without a node, or a node without a
		// remembered base, is treated as a fresh start.
		if (previousBaseCommit != null && preCommitBranchHasNode) {
			// Unless a reset was requested or the base commit changed, continue from the current tip of the
			// pre-commit branch.
			if (request.reset()) {
				// The exception is thrown, not returned, so the retriever aborts and the branch is
				// rolled back before the request is reprocessed.
				throw rollBackPreCommitBranch(preCommitBranchName, commit, "Reset of the pre-commit branch requested.");
			} else if (!baseCommit.equals(previousBaseCommit)) {
				throw rollBackPreCommitBranch(preCommitBranchName, commit, String.format(
						"Changed base commit of pre-commit branch (%s -> %s).",
						previousBaseCommit,
						baseCommit
				));
			}

			LOGGER.info("Continuing the existing pre-commit branch {} off base commit {}", preCommitBranchName,
					baseCommit);
			// No base commit is passed, so the node continues from the existing branch tip via
			// parentRevisions.
			return commitTree.addNode(IChangeRetrieverCommitTree.NodeData.of(toCommitTreeRevision(commit), commit.getTimestamp(),
					parentRevisions));
		}

		// The pre-commit branch has no node or no known base commit, so a fresh pre-commit branch is started.
		LOGGER.info("Starting fresh pre-commit branch {} off base commit {}", preCommitBranchName, baseCommit);
		// The base is remembered before the node is added so a later request on this branch can
		// compare against it.
		baseRevisionsIndex.rememberBaseCommit(preCommitBranchName, baseCommit);
		// CCSMAssert::fail treats a failure to attach to the base commit as an assertion error,
		// since the base was just verified eligible.
		return commitTree.addNode(IChangeRetrieverCommitTree.NodeData.of(toCommitTreeRevision(commit), commit.getTimestamp(),
				parentRevisions, baseCommit, System.currentTimeMillis(), null), CCSMAssert::fail);
	}

	/**
	 * Forgets the base commit of the pre-commit branch, rolls the request forward and returns the exception requesting
	 * the rollback of the pre-commit branch.
	 */
	private RepositoryNeedsRollbackException rollBackPreCommitBranch(
			String preCommitBranchName, CommitDescriptor commit, String reason) throws StorageException {
		LOGGER.info("Rolling back pre-commit branch {}: {}", preCommitBranchName, reason);
		// The base commit is forgotten so that after rollback the next attempt takes the
		// fresh-branch path.
		baseRevisionsIndex.forgetBaseCommit(preCommitBranchName);
		activeRequestsIndex.rollForward(commit);
		// Rollback target timestamp 1 removes all nodes of the pre-commit branch after timestamp
		// 1, effectively the whole branch.
		return new RepositoryNeedsRollbackException(reason, Map.of(preCommitBranchName, 1L));
	}

	/**
	 * Determines the base commit as the first eligible revision in the <code>revisionHints</code> that is older than
	 * the pre-commit request timestamp.
	 */
	private Optional<CommitDescriptor> pickBaseCommit(List<String> revisionHints,
													  long preCommitTimestamp) throws StorageException {
		// Hints are tried in order, so the caller's first eligible, older hint wins even if later
		// hints are also eligible.
		for (String revisionHint : revisionHints) {
			CommitDescriptor eligibleBaseCommit = eligibleBaseRevisionsIndex.getEligibleDescriptor(revisionHint)
					.orElse(null);
			if (eligibleBaseCommit == null) {
				continue;
			}

			// A base commit that is not older than the pre-commit request points to a skewed client clock, so the
			// revision hint is skipped.
			if (eligibleBaseCommit.getTimestamp() >= preCommitTimestamp) {
				LOGGER.warn(
						"Skipping eligible base commit {} ({}) as it is not older than the pre-commit request "
								+ "(@{}); this usually indicates a wrong or skewed client clock.",
						eligibleBaseCommit, revisionHint, preCommitTimestamp);
				continue;
			}

			return Optional.of(eligibleBaseCommit);
		}
		return Optional.empty();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
