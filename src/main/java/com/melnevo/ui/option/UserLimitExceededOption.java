/*
 * Records, per user, the acknowledgement of an exceeded license user limit: the user count that
 * was acknowledged and the license end date it applied to. It is a hidden option that is kept in
 * backups and exported to TypeScript, and it performs no validation.
 */
package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Saves the acknowledged number of users if the user limit of the current license
 * has been exceeded.
 */
@ExportToTypeScript
@Option(id = UserLimitExceededOption.OPTION_ID,
		name = UserLimitExceededOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class UserLimitExceededOption implements IOption {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "license.user.limit";
	public static final String OPTION_NAME = "The acknowledged number of users for an exceeded user limit of the current license";

	/**
	 * This holds an absolute count of users, not an increase over the limit, and it stays 0 until
	 * an acknowledgement is stored.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "The absolute number of users for which the license limit has been acknowledged " +
			"by the user")
	public int numberOfAcknowledgedUsers = 0;

	@JsonProperty
	@OptionFieldDescription(name = "The end date of the license for the exceeded user limit.")
	public @Nullable String licenseEndDate = null;

	/**
	 * Any count is accepted, including a negative one.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) {
		return null;
	}

}
