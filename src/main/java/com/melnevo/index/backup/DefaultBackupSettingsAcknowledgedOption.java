/*
 * Hidden server option with a single flag that records whether the default backup settings were
 * acknowledged. The flag starts as false and is included in backups, and validation accepts any
 * value. The static helper opens the server option index from the global storage system and reads
 * the flag from the option that the registry returns for this id.
 */
package com.melnevo.index.backup;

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

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information whether the user has acknowledged the default backup settings.
 */
@ExportToTypeScript
@Option(id = DefaultBackupSettingsAcknowledgedOption.OPTION_ID, name = "", type = EOptionType.SERVER, hidden = true, category = EOptionCategory.BACKUP)
@IndexValueClass(containedInBackup = true)
public class DefaultBackupSettingsAcknowledgedOption implements IOption {

	/**
	 * The same id is used in the Option annotation and in the registry lookup in
	 * areBackupSettingsAcknowledged, which ties the stored option to this class.
	 */
	public static final String OPTION_ID = "acknowledge-backup-settings";

	private static final long serialVersionUID = 1L;

	@JsonProperty
	@OptionFieldDescription(name = "")
	public boolean acknowledged = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A boolean flag has no invalid value, so validation always returns null, meaning no
		// error.
		return null;
	}

	/** Returns whether the user has acknowledged the default backup settings. */
	public static boolean areBackupSettingsAcknowledged(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex serverOptionIndex =
			globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				DefaultBackupSettingsAcknowledgedOption.class, serverOptionIndex).acknowledged;
	}

}
