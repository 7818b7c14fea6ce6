package com.melnevo.index.repository.artifact_store.external_storage;

import com.google.common.base.Preconditions;

import java.time.format.DateTimeFormatter;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Common constants used when dealing with external analysis data. */
public final class ExternalStorageConstants {

	/**
	 * Directory on artifact stores with external analysis data that is used to separate partition by branches.
	 */
	public static final String BRANCH_SEPARATOR_DIRECTORY = "__branches__";

	/**
	 * Directory on artifact stores with external analysis data that is used to separate partition by timestamp.
	 */
	public static final String TIMESTAMP_SEPARATOR_DIRECTORY = "__timestamps__";

	/**
	 * Directory on artifact stores with external analysis data that is used to separate report data from metadata. The
	 * partition is located below this directory.
	 */
	public static final String REPORT_SEPARATOR_DIRECTORY = "__reports__";

	/**
	 * Directory on artifact stores with external analysis data that is used to separate timestamp partition from
	 * revision partition.
	 */
	public static final String PARTITION_SEPARATOR_DIRECTORY = "__partitions__";

	/**
	 * Directory on artifact stores with external analysis data that is used to separate revision partitions by
	 * revision.
	 */
	public static final String REVISION_SEPARATOR_DIRECTORY = "__revisions__";

	/**
	 * Directory on artifact stores with external analysis data that is left behind from uploading data using older
	 * versions of the external-index-filesystem plugin.
	 */
	private static final String METADATA_DIRECTORY = "__metadata__";

	/**
	 * Directory on artifact stores with external analysis data that is left behind from uploading data using older
	 * versions of the external-index-filesystem plugin.
	 */
	private static final String RETIRED_DIRECTORY = "__retired__";

	/** Date formatter for directory timestamps. */
	public static final DateTimeFormatter DATE_DIRECTORY_FORMATTER = DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd");

	/**
	 * Pattern for extracting the branch name from a full path. The extracted branch name is available in the first
	 * capture group.
	 */
	public static final String BRANCH_EXTRACTION_PATTERN = createExtractionPattern(BRANCH_SEPARATOR_DIRECTORY,
			TIMESTAMP_SEPARATOR_DIRECTORY);

	/**
	 * Pattern for extracting the timestamp from a full path. The extracted timestamp is available in the first capture
	 * group.
	 */
	public static final String TIMESTAMP_EXTRACTION_PATTERN = createExtractionPattern(TIMESTAMP_SEPARATOR_DIRECTORY,
			PARTITION_SEPARATOR_DIRECTORY);

	/**
	 * Pattern for extracting the revision from a full path. The extracted revision is available in the first capture
	 * group.
	 */
	public static final String REVISION_EXTRACTION_PATTERN = createExtractionPattern(REVISION_SEPARATOR_DIRECTORY,
			PARTITION_SEPARATOR_DIRECTORY);

	/**
	 * Pattern for extracting the partition from a full revision path. The extracted partition is available in the
	 * first capture group.
	 */
	public static final String PARTITION_EXTRACTION_PATTERN = createExtractionPattern(
			PARTITION_SEPARATOR_DIRECTORY, REPORT_SEPARATOR_DIRECTORY);

	/** Matches any string. Useful for putting no restrictions on the file location. */
	public static final String PREFIX_EXTRACTION_PATTERN = "(.*)";

	/** Identifier for corresponding connector. */
	public static final String CONNECTOR_IDENTIFIER = "external-analysis-data";

	/**
	 * Extraction pattern value that gives config access to information about the repository where the external analysis
	 * data was uploaded to.
	 */
	public static final String OVERWRITE_EXTERNAL_STORAGE_NAME = "##external-storage-overwrite##";

	/** Returns whether the given path belongs to external analysis data left behind by older plugin versions. */
	public static boolean isLeftBehindByOlderVersion(String path) {
		// Only the two retired marker directories count; the active separator directories are not
		// treated as left behind.
		return isInDirectory(path, METADATA_DIRECTORY) || isInDirectory(path, RETIRED_DIRECTORY);
	}

	/** Returns whether the given path lies in the metadata directory of external analysis sessions. */
	public static boolean isMetadata(String path) {
		return isInDirectory(path, METADATA_DIRECTORY);
	}

	/** Returns whether the given path lies in the given directory. */
	private static boolean isInDirectory(String path, String directory) {
		// A directory matches only as a whole path segment, either at the start or between
		// separators. For example, "a/__retired__/x" matches but "a/x__retired__/y" does not.
		return path.startsWith(directory + UniformPathUtils.SEPARATOR) ||
				path.contains(UniformPathUtils.SEPARATOR + directory + UniformPathUtils.SEPARATOR);
	}

	/** Creates an extraction prefix. */
	private static String createExtractionPattern(String initializingSeparator, String terminatingSeparator) {
		// The separators are checked so that an empty marker cannot collapse the pattern into a
		// plain "//(.*)//".
		checkNonEmpty(initializingSeparator, "initializingSeparator");
		checkNonEmpty(terminatingSeparator, "terminatingSeparator");
		// The result is "/start/(.*)/end/". For example, the branch pattern is
		// "/__branches__/(.*)/__timestamps__/", so group 1 captures everything between the two
		// marker directories.
		return UniformPathUtils.SEPARATOR +
				initializingSeparator +
				UniformPathUtils.SEPARATOR +
				"(.*)" +
				UniformPathUtils.SEPARATOR +
				terminatingSeparator +
				UniformPathUtils.SEPARATOR;
	}

	/**
	 * Checks that the referenced string is non-null and non-empty.
	 *
	 * @throws IllegalArgumentException
	 * 		if the string is null or empty.
	 */
	private static void checkNonEmpty(String string, String referenceName) throws IllegalArgumentException {
		Preconditions.checkArgument(!StringUtils.isEmpty(string),
				"%s must not be empty".formatted(referenceName));
	}

	private ExternalStorageConstants() {
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException("Avoid initialization of this class.");
	}

}
