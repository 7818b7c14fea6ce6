/*
 * Resolves a revision on a given branch by looking it up in another connector's commit tree and
 * using the found node's adjusted timestamp as the commit on that branch. A missing node or a node
 * without an adjusted timestamp yields NotYetAvailable rather than an error. A null branch never
 * gets here, because the base class returns early.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

/**
 * Interprets a revision based on another connector, typically the version control system connector.
 */
@ThreadSafe
/* package */ final class ConnectorRevisionInterpretation
		extends BranchNameDependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SupplierWithException<ICommitTree, RepositoryException> foreignCommitTree;

	public ConnectorRevisionInterpretation(
			SupplierWithException<ICommitTree, RepositoryException> foreignCommitTree) {
		this.foreignCommitTree = SupplierWithException.memoize(foreignCommitTree);
	}

	@Override
	protected CommitResolutionResult interpretRevisionWithBranchName(String revision,
																	  @NonNull String branchName) throws RepositoryException {
		// The lookup key pairs the revision with the branch, so a revision labeled to another
		// branch gives a null node.
		ICommitTreeNode node = foreignCommitTree.get().getNodeByRevision(new CommitTreeRevision(revision, branchName));
		if (node == null) {
			LOGGER.debug("Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis scope of the connector or was labeled to a branch other than {}.", revision, branchName);
			return new CommitResolutionResult.NotYetAvailable("Revision '%s' not in foreign commit tree on branch '%s'".formatted(revision, branchName));
		}
		return getCommitForAdjustedTimestamp(branchName, node)
				.map(commit -> (CommitResolutionResult) new CommitResolutionResult.Resolved(commit, revision))
				.orElseGet(() -> new CommitResolutionResult.NotYetAvailable("Foreign commit tree node for revision '%s' has no adjusted timestamp yet".formatted(revision)));
	}

	/**
	 * Returns empty when the node has no adjusted timestamp; otherwise it returns a commit on the
	 * given branch at that timestamp. For example, branch "main" with adjusted timestamp 1700
	 * gives CommitDescriptor("main", 1700).
	 */
	public static Optional<CommitDescriptor> getCommitForAdjustedTimestamp(String branchName,
																			ICommitTreeNode node) {
		if (node.getAdjustedTimestamp().isEmpty()) {
			LOGGER.warn("Skipping revision interpretation of node {} in foreign connector which isn't adjusted yet.",
					node);
			return Optional.empty();
		}

		return Optional.of(new CommitDescriptor(branchName, node.getAdjustedTimestamp().getAsLong()));
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.REPOSITORY;
	}
}
