/*
 * Resolves a revision by looking it up in a shared revision index that maps a revision to the
 * commits at which repositories recorded it, ignoring entries from this connector. Among the
 * remaining entries the smallest by CommitDescriptor's natural order wins and is returned with the
 * revision string that repository recorded. With no such entry the result is NotYetAvailable,
 * worded by whether the index knew the revision at all. The branch name plays no part.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.util.Comparator;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Interprets a revision based on a {@link RepositoryRevisionIndex}. This way, we get the earliest commit among the
 * other connectors that also know about this revision. Returns a
 * {@link CommitResolutionResult.NotYetAvailable} result if this revision is not yet known by any other connector.
 */
@ThreadSafe
/*package*/ final class ConnectorIndependentRevisionInterpretation extends BranchNameIndependentRevisionInterpretationBase {
	private static final Logger LOGGER = LogManager.getLogger();

	private final RepositoryRevisionIndex revisionIndex;
	/**
	 * May be null; then the equals filter below excludes no entry whose repository identifier is
	 * non-null, since equals(null) is false.
	 */
	private final @Nullable String ownConnectorIdentifier;

	public ConnectorIndependentRevisionInterpretation(RepositoryRevisionIndex revisionIndex,
													  @Nullable String ownConnectorIdentifier) {
		this.revisionIndex = revisionIndex;
		this.ownConnectorIdentifier = ownConnectorIdentifier;
	}

	@Override
	protected CommitResolutionResult interpretRevisionBranchNameIndependent(String revision) throws RepositoryException {
		LOGGER.traceEntry("Interpreting revision {}", revision);
		try {
			// Storage failures from this lookup are wrapped into RepositoryException in the catch
			// below.
			PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> knownCommits = revisionIndex.getKnownRepositoryCommits(revision);
			CommitResolutionResult result = findFirstCommitFromOtherConnector(knownCommits)
					.orElseGet(() -> new CommitResolutionResult.NotYetAvailable(createNotYetAvailableReasonString(revision, knownCommits)));
			// traceExit logs and returns the result unchanged.
			return LOGGER.traceExit("Resolved revision %s to {}".formatted(revision), result);
		} catch (StorageException e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	private Optional<CommitResolutionResult> findFirstCommitFromOtherConnector(PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> knownCommits) {
		// The revision recorded by the chosen repository goes into the result, not the input
		// string.
		return knownCommits.stream()
				.filter(pair -> !pair.getSecond().repositoryIdentifier().equals(ownConnectorIdentifier))
				.min(Comparator.comparing(ImmutablePair::getFirst))
				.map(pair -> new CommitResolutionResult.Resolved(pair.getFirst(), pair.getSecond().revision()));
	}

	private String createNotYetAvailableReasonString(String revision, PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> knownCommits) {
		// A non-empty list reaching this point means every entry came from this connector.
		if (knownCommits.isEmpty()) {
			return "Revision '%s' not yet known by any connector".formatted(revision);
		}

		return "Revision '%s' so far only known by the same connector '%s', which is not a revision source".formatted(
				revision,
				ownConnectorIdentifier
		);
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.REPOSITORY;
	}
}
