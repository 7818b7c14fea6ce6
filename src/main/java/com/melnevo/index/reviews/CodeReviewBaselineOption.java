package com.melnevo.index.reviews;

import java.io.Serial;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.DateOption;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

/** Project option with the baseline of code reviews: reviews made up to the baseline are ignored. */
@Option(id = CodeReviewBaselineOption.OPTION_ID, name = "Code review baseline", type = EOptionType.PROJECT, category = EOptionCategory.CODE_REVIEW, description = "Reviews up to this point in time are ignored, e.g. to start reviewing anew.")
@IndexValueClass(containedInBackup = true)
public class CodeReviewBaselineOption implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "code-review.baseline";

	/**
	 * The element whose review status records the changes of the baseline, making the analysis rate all files anew. It
	 * is no uniform path (these never start with a separator), so no file or folder takes its status.
	 */
	public static final String CHANGE_ELEMENT = "/" + OPTION_ID;

	/** The category under which project options are stored. */
	private static final String PROJECT_OPTION_CATEGORY = "<p>";

	/**
	 * The baseline as an ISO date (e.g. "2026-01-31", start of the day in UTC); reviews up to it are ignored. Empty
	 * ignores none.
	 */
	@JsonProperty
	@DateOption
	@OptionFieldDescription(name = "Baseline", description = "Reviews made up to this date (e.g. 2026-01-31) are ignored.")
	public String baseline = "";

	/** Returns the baseline (timestamp in milliseconds, 0 for none) of the project with the given options. */
	public static long getBaselineOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
		return ProjectOptionRegistry.getInstance().getOption(PROJECT_OPTION_CATEGORY, OPTION_ID, null,
				CodeReviewBaselineOption.class, projectOptionIndex).toTimestamp();
	}

	/** Returns {@link #baseline} as a timestamp in milliseconds (0 if empty). */
	private long toTimestamp() {
		if (StringUtils.isEmpty(baseline)) {
			return 0;
		}
		return LocalDate.parse(baseline).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	@Override
	public @Nullable String validate() {
		try {
			toTimestamp();
			return null;
		} catch (RuntimeException e) {
			return "The baseline must be a date like 2026-01-31: " + baseline;
		}
	}
}
