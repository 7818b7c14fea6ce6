/*
 * Holds a single per-user flag for the color-blind display of TGA data, stored as a hidden option
 * that is included in backups and exported to TypeScript. Jackson serializes the public field
 * through @JsonProperty.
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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Saves whether Color-Blind mode is enabled or disabled.
 */
@ExportToTypeScript
@Option(id = ColorblindModeOption.OPTION_ID,
		name = ColorblindModeOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class ColorblindModeOption implements IOption {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "accessibility.colorblind";
	public static final String OPTION_NAME = "Color-blind mode for TGA data";

	/**
	 * This starts as false, so a newly created option reports the mode as disabled.
	 */
	@OptionFieldDescription(name = "Enable color-blind mode for TGA data")
	@JsonProperty
	public boolean colorBlindModeEnabled = false;

	/**
	 * Every value is accepted: neither argument is read and null is returned, so the declared
	 * StorageException never arises here.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) throws StorageException {
		return null;
	}
}
