/*
 * Stores, per user, whether the Start Perspective serves as the default landing page, as a single
 * boolean. The option is hidden, included in backups and exported to TypeScript, and Jackson
 * serializes the public field through @JsonProperty.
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
 * Whether the Start Perspective is the default.
 */
@ExportToTypeScript
@Option(id = StartPerspectiveDefaultOption.OPTION_ID,
		name = StartPerspectiveDefaultOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class StartPerspectiveDefaultOption implements IOption {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "start.perspective.default";
	public static final String OPTION_NAME = "Default start perspective";

	/**
	 * This defaults to false, so the Start Perspective is not the landing page until the flag is
	 * set to true.
	 */
	@OptionFieldDescription(name = "Use Start Perspective as default landing page")
	@JsonProperty
	public boolean isStartPerspectiveTheDefault = false;

	/**
	 * Returns null without inspecting its arguments, so both true and false pass.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) throws StorageException {
		return null;
	}
}
