/*
 * Treats the revision string as a decimal number and scales it by a factor fixed at creation from
 * the granularity parameter, producing a commit on the caller's branch.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

@ThreadSafe
final class RevisionIsTimestampInterpretation extends BranchNameDependentRevisionInterpretationBase {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TIMESTAMP_SECONDS = "seconds";
	private static final String TIMESTAMP_MILLIS = "millis";

	private final long factor;

	private RevisionIsTimestampInterpretation(long factor) {
		this.factor = factor;
	}

	@Override
	public CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
		try {
			// For example, the revision "1700" with the seconds granularity becomes 1700000, while
			// "12a" fails to parse and is returned as Unresolvable after a warning.
			return new CommitResolutionResult.Resolved(
					new CommitDescriptor(branchName, Long.parseLong(revision) * factor));
		} catch (NumberFormatException e) {
			LOGGER.atWarn().withThrowable(e).log("Could not parse timestamp '{}'.", revision);
			return new CommitResolutionResult.Unresolvable("'%s' is not a valid numeric timestamp".formatted(revision));
		}
	}

	/** Factory method for creating a new {@link RevisionIsTimestampInterpretation} in a given time granularity. */
	public static RevisionIsTimestampInterpretation create(String granularity) throws RepositoryException {
		// The granularity must match exactly and case-sensitively: "millis" gives 1 and "seconds"
		// gives 1000. Any other value, including an empty parameter, makes creation fail.
		long factor =
				switch (granularity) {
					case TIMESTAMP_MILLIS -> 1;
					case TIMESTAMP_SECONDS -> 1000;
					default -> throw new RepositoryException("Invalid timestamp parameter '%s'.".formatted(granularity));
				};
		return new RevisionIsTimestampInterpretation(factor);
	}

	@Override
	public ERevisionType getRevisionType() {
		// TIMESTAMP is the type for which supportsGarbageMonitoring returns false.
		return ERevisionType.TIMESTAMP;
	}
}
