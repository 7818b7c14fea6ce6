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
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Change retriever specifically for pre-commit uploads. Like other external upload change retrievers, it works with
 * uploaded commits, but differs in the way commits are inserted into the commit tree.
 * 
 * Pre-commit uploads via the pre-commit service do <b>not</b> have a handle on which commit they are based. It is up
 * to the upload client to provide a "revision hint" list that the analysis compares to its list of eligible commits.
 * The analysis then attaches the first eligible commit as the base commit of a given pre-commit commit.
 * 
 * The user can change the base commit of a pre-commit commit. This is why {@link #addNode} throws an
 * {@link RepositoryNeedsRollbackException} if the detected base commit does not match the pre-commit branch's previous
 * base commit.
 */
@NullMarked
public class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This index tracks the known active pre-commit requests.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	/** This index reflects the current commit tree with respect to adjusted timestamps. */
	@IndexAccess.Named(name = "precommit-commit-tree", mode = EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * This index contains the commits that are "eligible" for being set as the base commit of a pre-commit branch.
	 * 
	 * It is queried for every pre-commit request to identify an appropriate base commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;

	/**
	 * Contains a map of pre-commit branches' names and their respective base commits.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreCommitBaseCommitsIndex baseRevisionsIndex;

	@Override
	protected List<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		return activeRequestsIndex.getPreCommitCommits();
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected boolean isCodeUpload() {
		return true;
	}

	@Override
	protected @Nullable ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree,
			ParentedCommitDescriptor preCommit, List<CommitTreeRevision> parentRevisions)
					throws StorageException, RepositoryNeedsRollbackException {
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommit.getCommit()),
				"Not on pre-commit branch: %s", preCommit);

		// A pre-commit commit without an active request means the request index and the commit
		// list are out of sync; this fails loudly rather than inserting a node with no revision
		// hints.
		PreCommitRequest request = activeRequestsIndex.getRequest(preCommit.getCommit()).orElse(null);
		if (request == null) {
			throw new IllegalStateException();
		}

		LOGGER.info("Processing pre-commit request for {}", preCommit);

		// Hints are tried in the client's order, so the first eligible hint wins even if a later
		// one is also eligible. An empty hint list always ends in discarding the request.
		CommitDescriptor baseCommit = pickBaseCommit(request.revisionHints()).orElse(null);
		if (baseCommit == null) {
			LOGGER.warn("No eligible base commit found among revision hints {}. Discarding request.",
					request.revisionHints());
			// The request is discarded so it is not offered again by getExternalUploadCommits;
			// returning null adds no node for this commit.
			activeRequestsIndex.discardRequest(preCommit.getCommit());
			return null;
		}

		final String preCommitBranchName = preCommit.getBranchName();
		// With no given parents, the branch's latest node in the tree becomes the parent, so later
		// uploads on the same pre-commit branch chain onto earlier ones. A branch not yet in the
		// tree keeps the empty list.
		parentRevisions = parentRevisionsForExistingBranchNode(commitTree, preCommitBranchName, parentRevisions);

		CommitDescriptor previousBaseCommit = baseRevisionsIndex.getBaseCommit(preCommitBranchName).orElse(null);
		if (previousBaseCommit == null) {
			LOGGER.info("Starting fresh pre-commit branch {} off base commit {}", preCommitBranchName, baseCommit);
			// The base commit is recorded before the node is added, so the next upload on this
			// branch takes the "continue" path when its hints resolve to the same commit.
			baseRevisionsIndex.rememberBaseCommit(preCommitBranchName, baseCommit);
			// Only a fresh branch passes the base commit to the tree, which attaches the branch
			// there. CCSMAssert::fail is passed as the callback, so invoking it is treated as an
			// assertion failure.
			return commitTree.addNode(toCommitTreeRevision(preCommit.getCommit()), preCommit.getTimestamp(),
					parentRevisions, CCSMAssert::fail, baseCommit);

		} else if (baseCommit.equals(previousBaseCommit)) {
			LOGGER.info("Continuing the existing pre-commit branch {} off base commit {}", preCommitBranchName,
					baseCommit);
			// The branch already hangs off this base commit, so the node is only appended after
			// parentRevisions.
			return commitTree.addNode(toCommitTreeRevision(preCommit.getCommit()),
					preCommit.getTimestamp(), parentRevisions);

		} else {
			// The order matters here. The stored base commit is forgotten so that after rollback
			// the request is handled as a fresh branch off the new base. The request is rolled
			// forward before the exception, so it is processed again after the rollback instead of
			// being lost.
			LOGGER.info("Rolling back pre-commit branch {}", preCommitBranchName);
			baseRevisionsIndex.forgetBaseCommit(preCommitBranchName);
			activeRequestsIndex.rollForward(preCommit.getCommit());
			// The map asks for a rollback of just this pre-commit branch; the 1L value is passed
			// through as is.
			throw new RepositoryNeedsRollbackException(String.format("Changed base commit of pre-commit branch (%s -> %s).",
					previousBaseCommit, baseCommit), Map.of(preCommitBranchName, 1L));
		}
	}

	/**
	 * Returns the given parent revisions or, if there are none, the latest revision contained in the commit tree for
	 * the given pre-commit branch.
	 */
	private static List<CommitTreeRevision> parentRevisionsForExistingBranchNode(IChangeRetrieverCommitTree commitTree,
			String preCommitBranchName, List<CommitTreeRevision> parentRevisions) {
		if (!parentRevisions.isEmpty()) {
			return parentRevisions;
		}

		// Both inputs are on the pre-commit branch, so the single parent uses the branch name
		// given here.
		return commitTree.getLatestContainedRevisionForBranch(preCommitBranchName)
				.map(revision -> List.of(new CommitTreeRevision(revision, preCommitBranchName)))
				.orElse(parentRevisions);
	}

	/**
	 * Finds a base commit from the {@link #eligibleBaseRevisionsIndex} by checking the provided revision hints in
	 * order and returning the first eligible one.
	 */
	private Optional<CommitDescriptor> pickBaseCommit(List<String> revisionHints) throws StorageException {
		for (String revisionHint : revisionHints) {
			Optional<CommitDescriptor> eligibleBaseCommit = eligibleBaseRevisionsIndex.getEligibleDescriptor(revisionHint);
			if (eligibleBaseCommit.isPresent()) {
				return eligibleBaseCommit;
			}
		}
		return Optional.empty();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// The adjuster is built on timestampAdjustmentIndex, which comes from the base class.
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

}
