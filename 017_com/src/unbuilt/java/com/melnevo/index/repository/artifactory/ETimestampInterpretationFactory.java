package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifact_store.revision_interpretation.ConnectorRevisionInterpretation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Enum to parse and carry timestamp interpretation methods for artifactory repositories. */
public enum ETimestampInterpretationFactory {
    /** Uses {@link java.text.SimpleDateFormat} to parse dates. */
    DATE {
        @Override
        protected ITimestampInterpretation createFromParameter(String timestampParameter,
                IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
                throws RepositoryException {
            // The date pattern is whatever follows the first colon, so a descriptor like
            // "date:yyyy-MM-dd" yields the pattern "yyyy-MM-dd".
            SimpleDateFormat dateFormat;

            try {
                // SimpleDateFormat rejects malformed patterns with IllegalArgumentException; it is
                // turned into a RepositoryException so a bad descriptor surfaces as a
                // configuration error.
                dateFormat = new SimpleDateFormat(timestampParameter);
            } catch (IllegalArgumentException e) {
                throw new RepositoryException("Invalid date format '" + timestampParameter + "': " + e.getMessage(),
                        e);
            }

            // The returned interpretation ignores the branch name and captures one
            // SimpleDateFormat instance, which is not thread-safe, so concurrent calls on the same
            // interpretation share its state.
            return (date, branchName) -> {
                try {
                    // Parsing uses the JVM default time zone because the format sets none, so the
                    // same string can map to different epoch values on differently configured
                    // hosts.
                    return dateFormat.parse(date).getTime();
                } catch (ParseException e) {
                    throw new RepositoryException("Could not parse date '" + date + "': " + e.getMessage(), e);
                }
            };
        }
    },

    /** Parses either seconds or milliseconds since epoch. */
    TIMESTAMP {
        @Override
        protected ITimestampInterpretation createFromParameter(String timestampParameter,
                IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
                throws RepositoryException {
            // Multiplier from the configured unit to milliseconds: "seconds" gives 1000, so
            // "1700000000" becomes 1700000000000; "millis" gives 1.
            long factor;

            // The parameter must match a unit name exactly, including case; anything else, even an
            // empty string, fails immediately at creation time rather than on the first timestamp.
            switch (timestampParameter) {
            case TIMESTAMP_SECONDS:
                factor = 1000;
                break;
            case TIMESTAMP_MILLIS:
                factor = 1;
                break;
            default:
                throw new RepositoryException("Invalid timestamp parameter '" + timestampParameter + "'.");
            }

            return (timestamp, branchName) -> {
                try {
                    // The multiplication is unchecked and wraps on overflow for very large second
                    // values instead of throwing.
                    return Long.parseLong(timestamp) * factor;
                } catch (NumberFormatException e) {
                    throw new RepositoryException("Could not parse timestamp '" + timestamp + "': " + e.getMessage());
                }
            };
        }
    },

    /** Uses an SVN connector to extract revision times. */
    SVN {
        @Override
        protected ITimestampInterpretation createFromParameter(String timestampParameter,
                IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
                throws RepositoryException {
            // The parameter is a credentials id, resolved eagerly so that an unknown id fails at
            // creation time, not when the first timestamp is looked up.
            return new TimestampAdjustmentDecorator(
                    new SvnTimestampInterpretation(resolveCredentials(timestampParameter, externalCredentialsProvider)));
        }
    },

    /** Uses a git connector to extract commit times. */
    GIT {
        @Override
        protected ITimestampInterpretation createFromParameter(String timestampParameter,
                IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
                throws RepositoryException {
            return new TimestampAdjustmentDecorator(
                    new GitTimestampInterpretation(resolveCredentials(timestampParameter, externalCredentialsProvider)));
        }
    },

    /** Uses the commit tree of another connector to look up commit times. */
    CONNECTOR {
        @Override
        protected ITimestampInterpretation createFromParameter(String timestampParameter,
                IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree) {
            // The parameter is ignored here; the referenced connector id is read via
            // getReferencedConnectorId and its commit tree is passed in by the caller.
            return new TimestampAdjustmentDecorator(new ConnectorRevisionInterpretation(foreignCommitTree));
        }
    };

    /**
     * Accepted parameters for the TIMESTAMP interpretation, matched case-sensitively.
     */
    private static final String TIMESTAMP_SECONDS = "seconds";
    private static final String TIMESTAMP_MILLIS = "millis";

    /**
     * A timestamp interpretation interprets timestamp strings as milliseconds since epoch, implementing the mapping
     * rules chosen in the connector description.
     */
    public interface ITimestampInterpretation {
        /** Returns milliseconds since epoch for the parameter. */
        long interpretTimestamp(String timestampParameter, String artifactoryRepositoryName) throws RepositoryException;

        /** Signals the interpretation that it won't be used any more. No-op by default. */
        default void close() {
            // No operation
        }
    }

    /** Creates an interpretation from a description string. */
    public static ITimestampInterpretation createFromDescriptor(String interpretationDescriptor,
            IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
            throws RepositoryException {
        return determineInterpretation(interpretationDescriptor).createFromParameter(
                splitDescriptor(interpretationDescriptor)[1], externalCredentialsProvider, foreignCommitTree);
    }

    /** Figure out which interpretation object to use. */
    private static ETimestampInterpretationFactory determineInterpretation(String interpretationDescriptor)
            throws RepositoryException {
        // The interpretation name is matched case-insensitively, so "Git:..." and "git:..." select
        // the same constant.
        ETimestampInterpretationFactory interpretation = EnumUtils
                .valueOfIgnoreCase(ETimestampInterpretationFactory.class,
                        splitDescriptor(interpretationDescriptor)[0]);
        if (interpretation == null) {
            // Always throws, so a null interpretation is never returned.
            throwInvalidException(interpretationDescriptor,
                    "Unknown interpretation: '" + splitDescriptor(interpretationDescriptor)[0] + "'");
        }

        return interpretation;
    }

    /**
     * Parse the interpretation descriptor, check whether it has the correct format. Return the split string
     */
    private static String[] splitDescriptor(String interpretationDescriptor) throws RepositoryException {
        // Limit 2 keeps any further colons inside the parameter; an empty parameter after the
        // colon still yields two elements.
        String[] split = interpretationDescriptor.split(":", 2);
        if (split.length < 2) {
            throwInvalidException(interpretationDescriptor, "missing colon!");
        }
        return split;
    }

    /** Derive interpretation from parameter (data after the first colon.) */
    protected abstract ITimestampInterpretation createFromParameter(String timestampParameter,
            IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
            throws RepositoryException;

    /**
     * Return credential information to access an svn or git repository. This method is only used in credential-based
     * interpretation.
     */
    static ExternalCredentials resolveCredentials(String timestampParameter,
            IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
        String externalCredentialsId = timestampParameter;
        try {
            // A null result means the id is unknown and is reported as a RepositoryException, like
            // storage failures.
            ExternalCredentials externalCredentials = externalCredentialsProvider
                    .getExternalCredentials(externalCredentialsId);
            if (externalCredentials == null) {
                throw new RepositoryException("Credentials with id " + externalCredentialsId + " not found!");
            }
            return externalCredentials;
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    private static void throwInvalidException(String interpretationDescriptor, String message)
            throws RepositoryException {
        throw new RepositoryException(
                "Invalid timestamp interpretation '" + interpretationDescriptor + "': " + message);
    }

    /**
     * Returns the ID of the connector referenced by the specified descriptor if it is a connector interpretation,
     * otherwise an empty Optional.
     */
    public static Optional<String> getReferencedConnectorId(String descriptor) throws RepositoryException {
        // Also validates the descriptor, so a malformed descriptor throws here instead of
        // returning empty.
        if (determineInterpretation(descriptor) == CONNECTOR) {
            return Optional.of(splitDescriptor(descriptor)[1]);
        }
        return Optional.empty();
    }
}
