/*
 * Holds a project-level setting, stored as text, that caps how many days back in time an upload
 * may be dated. validate checks the text when the option is saved and getMaxUploadDays turns it
 * into a number for callers. The annotations register it under external uploads, export it to
 * TypeScript and include it in backups. The empty default means no limit is set.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option to allow rejecting uploads that claim to have a timestamp too deep in the past. */
@ExportToTypeScript
@Option(
		id = RejectOldUploadsOption.OPTION_ID,
		name = RejectOldUploadsOption.OPTION_NAME,
		type = EOptionType.PROJECT,
		category = EOptionCategory.EXTERNAL_UPLOADS,
		description = RejectOldUploadsOption.OPTION_DESCRIPTION
)
@IndexValueClass(containedInBackup = true)
public class RejectOldUploadsOption implements IOption {

	private static final long serialVersionUID = 1;

	public static final String OPTION_ID = "upload.max-age";
	public static final String OPTION_NAME = "Maximum upload age";

	@Markdown
	public static final String OPTION_DESCRIPTION = "This option can prevent huge rollbacks by refusing uploads with "
			+ "timestamps too far in the past.";

	/** Upper limit for the age of uploads. */
	@JsonProperty
	@OptionFieldDescription(name = "Max upload age (days)", description = "The maximum number of days an upload may "
			+ "be made back in time, which in turn may cause rollbacks. Leave empty to allow all uploads.")
	public String maxUploadDays = "";

	/**
	 * Returns null when the text is acceptable, otherwise the message to show the user.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Empty text is accepted as "no limit" before any parsing.
		if (StringUtils.isEmpty(maxUploadDays)) {
			return null;
		}

		try {
			// Plain decimal integers only: "30" passes, while "30.5", " 30" or "abc" throw and
			// reach the catch below.
			int result = Integer.parseInt(maxUploadDays);

			// Zero is accepted, so "0" passes while "-5" gets the error below.
			if (result >= 0) {
				return null;
			}
			return "Max number of days must be positive.";
		} catch (NumberFormatException e) {
			return "Invalid number. Please insert a number of days, e.g. '30'";
		}
	}

	/** Returns the set number of days an upload may be back in time, if set. */
	public Optional<Integer> getMaxUploadDays() {
		// Empty text maps to Optional.empty, matching the "no limit" case in validate.
		if (StringUtils.isEmpty(maxUploadDays)) {
			return Optional.empty();
		}

		// Text that validate would reject makes parseInt throw NumberFormatException here, so this
		// relies on the value having passed validation.
		return Optional.of(Integer.parseInt(maxUploadDays));
	}
}
