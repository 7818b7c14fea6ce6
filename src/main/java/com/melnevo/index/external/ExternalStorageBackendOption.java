/*
 * Hidden server option holding one nullable name of the default external storage backend, stored
 * in the option index and included in backups. Its validation accepts every value, so any string,
 * and null, is kept.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The option for the default external storage backend.
 */
@Option(id = ExternalStorageBackendOption.OPTION_ID,
		name = ExternalStorageBackendOption.OPTION_NAME,
		type = EOptionType.SERVER,
		hidden = true,
		category = EOptionCategory.EXTERNAL_UPLOADS,
		orderingHint = 1_000_000)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@Deprecated
public class ExternalStorageBackendOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option id for storage backend */
	public static final String OPTION_ID = "default-external-storage-backend";

	public static final String OPTION_NAME = "Storage backend for external analysis reports";

	@JsonProperty
	public @Nullable String defaultExternalStorageBackend = null;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A null result reports no problem, as the other options' validate methods here do for
		// valid input.
		return null;
	}
}
