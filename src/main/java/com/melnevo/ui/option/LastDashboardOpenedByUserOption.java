/*
 * Stores, per user, which dashboard was last opened in each project, packed into one string that
 * the field description calls a stringified map. It is a hidden option that is kept in backups and
 * exported to TypeScript.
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

/**
 * Saves the most recently opened dashboard per project.
 */
@ExportToTypeScript
@Option(id = LastDashboardOpenedByUserOption.OPTION_ID,
		name = LastDashboardOpenedByUserOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class LastDashboardOpenedByUserOption implements IOption {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "dashboard.lastAccessed";
	public static final String OPTION_NAME = "The most recently opened dashboard per project";

	@JsonProperty
	@OptionFieldDescription(name = "A stringified map of the projects and their most recently used dashboards")
	public String projectDashboardMapping = null;

	/**
	 * Performs no checks and returns null for any mapping string; this validate also declares no
	 * StorageException.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
