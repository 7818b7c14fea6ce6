/*
 * Defines a server option with two limits: whether login is restricted, and a maximum project
 * count where -1 means no limit. `validate` rejects project limits below -1. The static helpers
 * look up the stored option for a given `ServerOptionIndex` through the registry. When nothing is
 * stored, they return their own fallbacks (login limit on, no project limit) rather than the field
 * defaults.
 */
package com.melnevo.index.melnevo.io;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class contains the melnevo io options that can be limited.
 */
@ExportToTypeScript
@Option(id = MelnevoIOLimitOption.OPTION_ID, name = MelnevoIOLimitOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS, visibilityFeatureToggle = EFeatureToggle.MELNEVO_IO_MODE, orderingHint = 1500)
@IndexValueClass(containedInBackup = true)
public class MelnevoIOLimitOption implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "melnevo.io.limit";
	public static final String OPTION_NAME = "Melnevo IO Options";

	@JsonProperty("cqseLoginLimit")
	@OptionFieldDescription(name = "Limit Login to CQSE members")
	public boolean cqseLoginLimit = false;

	@JsonProperty("projectLimit")
	@OptionFieldDescription(name = "Maximum number of projects per Melnevo IO Instance. To impose no limit, enter -1.")
	public int projectLimit = 100;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// The only accepted values are -1 (the no-limit sentinel) and zero or above; for example,
		// -2 yields this message.
		if (projectLimit < -1) {
			return "Project Limit must not be less than -1.";
		}

		// A null result means the option passed validation.
		return null;
	}

	public static boolean isCQSELoginLimitEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoIOLimitOption melnevoIOLimitOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_ID, MelnevoIOLimitOption.class, serverOptionIndex);
		// With no stored option, the login limit counts as enabled, even though a new instance
		// defaults the field to false.
		if (melnevoIOLimitOption == null) {
			return true;
		}
		return melnevoIOLimitOption.cqseLoginLimit;
	}

	public static int getProjectLimit(ServerOptionIndex serverOptionIndex) throws StorageException {
		MelnevoIOLimitOption melnevoIOLimitOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_ID, MelnevoIOLimitOption.class, serverOptionIndex);
		// With no stored option, -1 is returned, meaning no project limit, instead of the field
		// default of 100.
		if (melnevoIOLimitOption == null) {
			return -1;
		}
		return melnevoIOLimitOption.projectLimit;
	}

}
