/*
 * Hidden server option with one boolean flag saying whether the global default external storage
 * backend is applied to all projects. It starts as false, is kept in backups, and its validation
 * accepts every value.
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
 * Hidden server option to indicate if the global default external storage backend will be enforced on all the projects
 * or not.
 */
@Option(id = GloballyEnforceDefaultStorageOption.OPTION_ID,
		name = GloballyEnforceDefaultStorageOption.OPTION_NAME,
		hidden = true, type = EOptionType.SERVER, category = EOptionCategory.EXTERNAL_UPLOADS,
		orderingHint = 1_000_000)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@Deprecated
public class GloballyEnforceDefaultStorageOption implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * A freshly created option therefore has enforcement switched off until the flag is set.
	 */
	private static final boolean DEFAULT_VALUE = false;

	/** Option id for enforcing the global default storage backend */
	public static final String OPTION_ID = "enforce-global-default-storage";

	public static final String OPTION_NAME =
			"If this is enabled, the global default storage backend configured is enforced on all projects.";

	@JsonProperty
	public boolean enforceDefaultGlobally = DEFAULT_VALUE;

	/** {@inheritDoc} */
	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// A boolean cannot hold an invalid value, so there is nothing to check and null reports no
		// problem.
		return null;
	}
}
