package com.melnevo.index.backup;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

/**
 * The layout of backup ZIPs: global stores are entries named like the store, project stores are entries
 * {@code <project>/<store>}, configurations and descriptions are JSON entries in the global data folders, and the
 * metadata of the backup is in the {@link #META_DATA_FOLDER}.
 */
public final class BackupUtils {

	/** The folder of the metadata of the backup. */
	public static final String META_DATA_FOLDER = "__meta/";

	/** The entry holding the {@link EBackupZipFileVersion} of the backup. */
	public static final String BACKUP_VERSION_ENTRY = META_DATA_FOLDER + "backup-version";

	/** The entry holding the storage system version of the exporting instance. */
	public static final String STORAGE_VERSION_ENTRY = META_DATA_FOLDER + "storage-version";

	/** The entry listing the names of the stores whose values are encrypted (one per line). */
	public static final String ENCRYPTED_STORES_ENTRY = META_DATA_FOLDER + "encrypted-stores";

	/** The entry name suffix of the configuration of a project ({@code <project>/Project-Config}). */
	public static final String PROJECT_CONFIGURATION_ENTRY_SUFFIX = "/Project-Config";

	/** The folder of the analysis profiles. */
	public static final String ANALYSIS_PROFILES_FOLDER = "__analysis_profiles/";

	/** The folder of the threshold configurations. */
	public static final String THRESHOLD_CONFIGURATIONS_FOLDER = "__threshold_configurations/";

	/** The folder of the review agents. */
	public static final String REVIEW_AGENTS_FOLDER = "__review_agents/";

	/** The folder of the descriptions and groups of custom external findings. */
	public static final String EXTERNAL_FINDINGS_FOLDER = "custom-external-findings/";

	/** The folder of the descriptions of custom external metrics. */
	public static final String EXTERNAL_METRICS_FOLDER = "custom-external-metrics/";

	private BackupUtils() {
		// utility class
	}

	/** Returns whether the entry path belongs to the global data (configurations, metadata, descriptions). */
	public static boolean isGlobalDataPath(String path) {
		return path.startsWith("__") || path.startsWith(EXTERNAL_FINDINGS_FOLDER)
				|| path.startsWith(EXTERNAL_METRICS_FOLDER);
	}

	/** Returns whether the entry path is a global store (a plain name outside the global data folders). */
	public static boolean isStoreFile(String path) {
		return !path.contains("/") && !path.startsWith("__") && !path.startsWith(".");
	}

	/** Returns the path of the entry with the finding descriptions of the custom findings tool. */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool tool) {
		return EXTERNAL_FINDINGS_FOLDER + tool.name() + "/descriptions.json";
	}

	/** Returns the path of the entry with the analysis groups of the custom findings tool. */
	public static String getExternalFindingGroupsPath(EAnalysisTool tool) {
		return EXTERNAL_FINDINGS_FOLDER + tool.name() + "/groups.json";
	}
}
