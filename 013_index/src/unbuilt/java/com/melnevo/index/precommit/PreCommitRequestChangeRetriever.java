/*
 * Turns active pre-commit requests into nodes of a separate commit tree and gives each pre-commit
 * branch a base commit taken from the request's revision hints. getExternalUploadCommits supplies
 * the commits from the active-requests index, and addNode handles them one at a time. addNode uses
 * the base commit stored per branch name: the first request stores it, a matching base extends the
 * branch, and a different base clears it and throws a rollback exception. A request with no
 * eligible hint is discarded and adds no node.
 */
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
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Change retriever for pre-commit uploads. Each pre-commit branch is based on
 * an eligible base commit picked from the request's revision hints. When the
 * base commit of a pre-commit branch changes, a rollback of the branch is
 * requested.
 */
@NullMarked
public class PreCommitRequestChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the commit tree index used for the pre-commit branches. */
	public static final String COMMIT_TREE_INDEX_NAME = "precommit-commit-tree";

	/**
	 * Read-write because addNode discards requests or rolls them forward as well as reading them.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@IndexAccess.Named(name = COMMIT_TREE_INDEX_NAME, mode = EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private EligibleBaseRevisionsIndex eligibleBaseRevisionsIndex;

	/**
	 * Maps each pre-commit branch name to its base commit; the first node writes it and a base
	 * change clears it.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreCommitBaseCommitsIndex baseRevisionsIndex;

	@Override
	protected Collection<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Each commit of an active pre-commit request is wrapped as a ParentedCommitDescriptor for
		// the tree.
		return CollectionUtils.map(activeRequestsIndex.getPreCommitCommits(),
				preCommitCommit -> new ParentedCommitDescriptor(preCommitCommit));
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected @Nullable ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree,
			ParentedCommitDescriptor rawPreCommit, List<CommitTreeRevision> preCommitParents)
			throws StorageException, RepositoryNeedsRollbackException {
		CommitDescriptor preCommit = rawPreCommit.getCommit();
		Preconditions.checkArgument(PreCommitUtils.isPreCommitBranch(preCommit),
				"Not on pre-commit branch: %s", preCommit);

		// The commit came from this same index, so a missing request breaks that link and is
		// treated as an illegal state.
		PreCommitRequest request = activeRequestsIndex.getRequest(preCommit).orElse(null);
		if (request == null) {
			throw new IllegalStateException();
		}

		LOGGER.info("Processing pre-commit request for {}", preCommit);

		// The first eligible hint wins. For hints ["a", "b"] where only "b" is eligible, the base
		// is "b".
		CommitDescriptor baseCommit = pickBaseCommit(request.revisionHints()).orElse(null);
		if (baseCommit == null) {
			LOGGER.warn("No eligible base commit found among revision hints {}. Discarding request.",
					request.revisionHints());
			// Discarding the request and returning null adds no node for this commit.
			activeRequestsIndex.discardRequest(preCommit);
			return null;
		}

		String preCommitBranchName = preCommit.getBranchName();
		CommitDescriptor previousBaseCommit = baseRevisionsIndex.getBaseCommit(preCommitBranchName).orElse(null);
		if (previousBaseCommit == null) {
			LOGGER.info("Starting fresh pre-commit branch {} off base commit {}", preCommitBranchName, baseCommit);
			// The base is stored before the node is added, so later commits of this branch are
			// compared against it.
			baseRevisionsIndex.rememberBaseCommit(preCommitBranchName, baseCommit);
			// Only a fresh branch hands the base commit to the tree, which anchors the branch to
			// it once.
			return commitTree.addNode(toCommitTreeRevision(preCommit), preCommit.getTimestamp(), preCommitParents,
					CCSMAssert::fail, baseCommit);
		}

		if (baseCommit.equals(previousBaseCommit)) {
			LOGGER.info("Continuing the existing pre-commit branch {} off base commit {}", preCommitBranchName,
					baseCommit);
			// With an unchanged base, the node only extends the branch through its own parents.
			return commitTree.addNode(toCommitTreeRevision(preCommit), preCommit.getTimestamp(), preCommitParents);
		}

		LOGGER.info("Rolling back pre-commit branch {}", preCommitBranchName);
		// Forgetting the base first means that after the rollback the branch is handled as fresh
		// and takes the new base. For a stored "a" and a picked "b", the message reads "(a -> b)".
		baseRevisionsIndex.forgetBaseCommit(preCommitBranchName);
		activeRequestsIndex.rollForward(preCommit);
		// The map names only this branch as the one to roll back.
		throw new RepositoryNeedsRollbackException(
				String.format("Changed base commit of pre-commit branch (%s -> %s).", previousBaseCommit, baseCommit),
				Map.of(preCommitBranchName, 1L));
	}

	/** Picks the first eligible base commit among the given revision hints. */
	private Optional<CommitDescriptor> pickBaseCommit(List<String> revisionHints) throws StorageException {
		// Hints are checked in list order, so an earlier eligible hint is preferred over later
		// ones.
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
		// A new adjuster is built on the inherited timestamp adjustment index on each call.
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
