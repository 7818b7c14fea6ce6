package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;

@ThreadSafe
final class RevisionIsDateInterpretation extends BranchNameDependentRevisionInterpretationBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * SimpleDateFormat is mutable and not thread safe; every use must hold its monitor.
	 */
	private final SimpleDateFormat dateFormat;

	private RevisionIsDateInterpretation(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	protected CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
		try {
			return new CommitResolutionResult.Resolved(new CommitDescriptor(branchName, parse(revision)));
		} catch (ParseException e) {
			// A parse failure is logged and reported as unresolvable, since waiting will not make
			// the string valid.
			LOGGER.error("Could not parse date '{}': {}", revision, e.getMessage(), e);
			return new CommitResolutionResult.Unresolvable(
					"'%s' is not a valid date for the configured format".formatted(revision));
		}
	}

	private long parse(String revision) throws ParseException {
		synchronized (dateFormat) { // SimpleDateFormat is not thread safe, so we need to synchronize on it.
			return dateFormat.parse(revision).getTime();
		}
	}

	/**
	 * Factory method for creating a new {@link RevisionIsDateInterpretation} from a string pattern.
	 *
	 * @throws RepositoryException if the date format string is invalid, since this is a user configuration error.
	 */
	public static RevisionIsDateInterpretation create(String dateFormat) throws RepositoryException {
		try {
			// SimpleDateFormat rejects a malformed pattern with IllegalArgumentException, which is
			// turned into a configuration error.
			return new RevisionIsDateInterpretation(new SimpleDateFormat(dateFormat));
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Invalid date format '" + dateFormat + "': " + e.getMessage(), e);
		}
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.TIMESTAMP;
	}
}
