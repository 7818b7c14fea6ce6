/*
 * Resolves revisions of a git-based foreign connector by looking them up in a map from revision
 * string to commit, built from all nodes of that connector's commit tree. The constructor only
 * wraps the map-building step in SupplierWithException.memoize, so the foreign tree is read on the
 * first resolution rather than at creation. Each lookup is a plain map access: a hit yields
 * Resolved, and a miss yields NotYetAvailable instead of an error.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

/**
 * A {@link BranchNameIndependentRevisionInterpretationBase} that resolves revisions of a git-based foreign
 * connector by looking them up in that connector's commit tree.
 */
@ThreadSafe
final class GitConnectorRevisionInterpretation extends BranchNameIndependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps revisions of the foreign repository to their corresponding {@link CommitDescriptor}s.
	 */
	private final SupplierWithException<Map<String, CommitDescriptor>, RepositoryException> commitsByRevision;

	/**
	 * @param foreignCommitTreeSupplier Supplies the foreign commit tree. It is evaluated lazily on the first
	 *                                  resolution instead of on instantiation.
	 */
	public GitConnectorRevisionInterpretation(
			@NonNull SupplierWithException<ICommitTree, RepositoryException> foreignCommitTreeSupplier) {
		// Building the map inside the memoized supplier means construction never touches the
		// foreign tree, and a RepositoryException from reading it surfaces from get() during
		// resolution instead.
		commitsByRevision = SupplierWithException.memoize(() -> {
			Map<String, CommitDescriptor> result = new HashMap<>();
			// Nodes for which getCommitForAdjustedTimestamp returns empty are left out, so their
			// revisions later resolve as NotYetAvailable. If two nodes share a revision string,
			// the node visited later overwrites the earlier one.
			for (ICommitTreeNode node : foreignCommitTreeSupplier.get().getAllNodes()) {
				CommitTreeRevision revision = node.getRevision();
				ConnectorRevisionInterpretation.getCommitForAdjustedTimestamp(revision.getBranchName(), node)
						.ifPresent(commit -> result.put(revision.getRevision(), commit));
			}
			return result;
		});
	}

	@Override
	protected CommitResolutionResult interpretRevisionBranchNameIndependent(String revision)
			throws RepositoryException {
		// A null result means the revision string is not a key in the foreign tree's map.
		CommitDescriptor commit = commitsByRevision.get().get(revision);
		if (commit == null) {
			LOGGER.debug(
					"Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis scope of the connector.",
					revision);
			// This is reported as NotYetAvailable rather than Unresolvable, in line with the debug
			// message that the revision may lie outside the connector's analysis scope.
			return new CommitResolutionResult.NotYetAvailable(
					"Revision '%s' not in foreign commit tree".formatted(revision));
		}
		return new CommitResolutionResult.Resolved(commit, revision);
	}

	@Override
	public ERevisionType getRevisionType() {
		// REPOSITORY is the type for which ERevisionType.supportsGarbageMonitoring returns true.
		return ERevisionType.REPOSITORY;
	}
}
