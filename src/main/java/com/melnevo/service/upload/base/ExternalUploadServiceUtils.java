package com.melnevo.service.upload.base;


import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The utility class for the different external upload services. */
public final class ExternalUploadServiceUtils {

	/** The parameter name of the multi-part form data parameter that contains the program version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Corresponding parameter description. */
	public static final String VERSION_PARAMETER_DESCRIPTION = "The parameter that contains the program version to which the uploaded coverage belongs.";

	/** Corresponding parameter error. */
	public static final String UNKNOWN_VERSION_PARAMETER_ERROR = "The provided program version is not known to Melnevo.";

	/**
	 * The parameter name of the multi-part form data parameter that contains the report.
	 */
	public static final String REPORT_PARAMETER_NAME = "report";

	/**
	 * Error message we return if the user provided no reports to import.
	 */
	public static final String NO_REPORTS_PROVIDED_ERROR = "No reports provided via the report multi-part form data parameter";
	/**
	 * Error message we return if the user explicitly provided an empty revision parameter.
	 */
	public static final String NO_REVISION_PROVIDED_ERROR = "Empty revision provided. Please specify a valid revision.";

	/** Converts the version string into a {@link CommitDescriptor} using the given version index. */
	public static CommitDescriptor getCommitDescriptorFromVersionIndex(
			SerializationBasedValueIndex<CommitDescriptor> versionIndex,
			String version) throws StorageException {
		// An unknown version is a client error, so it becomes a 400 response that names the
		// rejected version.
		CommitDescriptor commit = versionIndex.getValue(version);
		if (commit == null) {
			throw new BadRequestException("The given program version '" + version + "' is not known to Melnevo!");
		}
		return commit;
	}

	/** Returns the default access options for the branch information of the given commit. */
	public static HistoryAccessOption getAccessOptionForDefaultBranch(CommitDescriptor commit) {
		// Access is bound to the given commit, so reads see history as of that commit on its
		// branch.
		return HistoryAccessOption.readCommit(commit);
	}

	/**
	 * Only static members are meant for use. Calling the constructor, even through reflection,
	 * throws.
	 */
	private ExternalUploadServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
