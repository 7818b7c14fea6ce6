/*
 * Stores, per user, the What's New version that the user has acknowledged, as a hidden option that
 * is kept in backups and exported to TypeScript.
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
import org.jspecify.annotations.Nullable;

/**
 * Saves the acknowledged version of What's New to hide the respective emphases.
 */
@ExportToTypeScript
@Option(id = WhatsNewAcknowledgeOption.OPTION_ID,
		name = WhatsNewAcknowledgeOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class WhatsNewAcknowledgeOption implements IOption {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "whatsnew.acknowledged.version";
	public static final String OPTION_NAME = "What's New Acknowledged Version";

	@OptionFieldDescription(name = "The acknowledged version")
	@JsonProperty
	public @Nullable String acknowledgedVersion;

	/**
	 * Performs no checks and returns null, so any version string or null passes, and the declared
	 * StorageException is never thrown from here.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) throws StorageException {
		return null;
	}
}
