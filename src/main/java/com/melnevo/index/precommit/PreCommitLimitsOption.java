/*
 * Holds the server-wide limits for pre-commit uploads as five JSON-mapped public fields, each with
 * a default that applies when no value is set. validate checks the fields one after another and
 * returns the first failing message, or null when every check passes, so only one problem is
 * reported at a time. fileSize is the only field kept as text and is converted to bytes only
 * during validation.
 */
package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Limits that must be checked for an incoming pre-commit request to determine whether the pre-commit analysis is
 * necessary for the uploaded files, and whether uploads should be processed at all.
 */
@ExportToTypeScript
@Option(id = PreCommitLimitsOption.OPTION_ID, name = PreCommitLimitsOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class PreCommitLimitsOption implements IOption {

	/** Default for {@link #maxCommitAge}. */
	public static final int MAX_COMMIT_AGE_DEFAULT = 7;

	/** Default for {@link #maxUserBranches}. */
	public static final int MAX_USER_BRANCHES_DEFAULT = 10;

	private static final long serialVersionUID = 1L;

	/** ID of our option. */
	public static final String OPTION_ID = "precommit.limit.options";

	/** Name of our option. */
	public static final String OPTION_NAME = "Pre-Commit Limits";

	/** Explanation of the different file size units that can be provided for {@link #fileSize}. */
	public static final String FILE_SIZE_UNIT_EXPLANATION = "The size can be given with a unit [B, KB, KiB, MB, MiB, " +
			"GB, GiB]. A size without unit is interpreted as bytes.";

	@JsonProperty
	@OptionFieldDescription(name = "Maximum number of added or modified files per pre-commit analysis")
	public int fileCount = 20;

	/**
	 * Stored as text such as "1 MB" and only turned into a byte count by
	 * FileSystemUtils.parseDataSize, so any unit listed in FILE_SIZE_UNIT_EXPLANATION can be
	 * given.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Maximum size per file per pre-commit analysis", description =
			FILE_SIZE_UNIT_EXPLANATION)
	public String fileSize = "1 MB";

	@JsonProperty
	@OptionFieldDescription(name = "Minimum waiting time between two pre-commit analyses per user (in seconds)")
	public int timeLimit = 5;

	@JsonProperty
	@OptionFieldDescription(name = "Maximum age of the last commit to a pre-commit branch (in days)", description =
			"Branches whose last commit exceeds the maximum age are discarded wholesale on a daily basis; they are " +
					"not rejected immediately.")
	public int maxCommitAge = MAX_COMMIT_AGE_DEFAULT;

	@JsonProperty
	@OptionFieldDescription(name = "Maximum number of pre-commit branches per user", description =
			"Branches exceeding this limit are discarded on a daily basis; they are not rejected immediately.")
	public int maxUserBranches = MAX_USER_BRANCHES_DEFAULT;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Each check rejects only negative values; a value of zero passes every check.
		if (this.fileCount < 0) {
			return "Maximum number of files per pre-commit analysis  must be positive.";
		}
		// An unparseable size string makes parseDataSize throw NumberFormatException. It is caught
		// here and reported as a message instead of escaping validate.
		try {
			if (FileSystemUtils.parseDataSize(this.fileSize) < 0) {
				return "Maximum size of files per pre-commit analysis  must be positive.";
			}
		} catch (NumberFormatException e) {
			return "Maximum size of files per pre-commit analysis is not a valid size.";
		}
		if (this.timeLimit < 0) {
			return "Minimum waiting time between pre-commit analyses per user must be positive.";
		}
		if (maxCommitAge < 0) {
			return "Maximum age of the last commit to a pre-commit branch must be positive.";
		}
		if (maxUserBranches < 0) {
			return "Maximum number of pre-commit branches per user must be positive.";
		}
		// A null result signals that the option is valid.
		return null;
	}

}
