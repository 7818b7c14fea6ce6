/*
 * Stores, per user, which columns of the findings table are hidden, as one comma-separated string
 * of column IDs. The option is hidden, kept in backups and exported to TypeScript. The initial
 * value, null, is permitted by the field's @Nullable type, which
 * NullableAnnotationIntrospectorModule reports as not required.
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
 * Saves which findings table columns the user hides.
 */
@ExportToTypeScript
@Option(id = FindingsVisibilityOption.OPTION_ID,
		name = FindingsVisibilityOption.OPTION_NAME,
		type = EOptionType.USER,
		hidden = true,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class FindingsVisibilityOption implements IOption {
	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "findings.visibility";
	public static final String OPTION_NAME = "Visibility settings for findings table in findings perspective.";

	/** The IDs of hidden columns. */
	@OptionFieldDescription(name = "The IDs of the columns to be hidden, seperated by comma")
	@JsonProperty
	public @Nullable String hiddenColumns = null;

	/**
	 * Returns null without reading either argument, so any hiddenColumns value, including null, is
	 * accepted.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) throws StorageException {
		return null;
	}
}
