/*
 * Holds a project option with a regular expression over Simulink library names and turns it into a
 * name predicate. validate reports an uncompilable pattern as a message, while
 * getOpaqueLibrariesPatternAsPredicate throws StorageException for the same case. loadFromIndex
 * reads the stored option from the project option index. If none is stored, it returns a default
 * instance.
 */
package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to configure which Simulink libraries should be opaque.
 */
@ExportToTypeScript
@Option(id = "simulink.opaque-libraries", name = "Opaque Libraries", type = EOptionType.PROJECT, category = EOptionCategory.SIMULINK, orderingHint = 500, visibilityFeatureToggle = EFeatureToggle.PROJECT_OPTIONS_SHOW_SIMULINK_OPAQUE_LIBRARY_OPTION)
@IndexValueClass(containedInBackup = true)
public class SimulinkOpaqueLibrariesOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** ID of this option. */
	public static final String OPTION_ID = "simulink.opaque-libraries";

	/** Name of this option. */
	public static final String OPTION_NAME = "Opaque Libraries";

	/**
	 * Empty by default; both methods below treat an empty string as matching no library.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Regex pattern for libraries that are treated like basic blocks")
	public String opaqueLibrariesPattern = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty pattern skips compilation, so it always passes validation.
		if (!StringUtils.isEmpty(opaqueLibrariesPattern)) {
			try {
				Pattern.compile(opaqueLibrariesPattern);
			} catch (PatternSyntaxException e) {
				return "Invalid pattern: " + opaqueLibrariesPattern + ". " + e.getMessage();
			}
		}
		// Returns no message when the pattern is empty or compiles.
		return null;
	}

	/**
	 * @see #opaqueLibrariesPattern
	 */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() throws StorageException {
		if (StringUtils.isEmpty(opaqueLibrariesPattern)) {
			// With no pattern, the predicate rejects every name.
			return name -> false;
		}

		try {
			Pattern pattern = Pattern.compile(opaqueLibrariesPattern);
			// matches() requires the whole name to match, so "Lib.*" accepts "LibA" but rejects
			// "MyLibA".
			return string -> pattern.matcher(string).matches();
		} catch (PatternSyntaxException e) {
			// Uses the same message text as validate, with the PatternSyntaxException kept as the
			// cause.
			throw new StorageException("Invalid pattern: " + opaqueLibrariesPattern + ". " + e.getMessage(), e);
		}
	}

	/**
	 * @return the option from the index
	 */
	public static SimulinkOpaqueLibrariesOption loadFromIndex(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		// Looks up the stored option by OPTION_ID, passing "<p>" and null as they stand.
		SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance()
				.getOption("<p>", OPTION_ID, null,
						SimulinkOpaqueLibrariesOption.class, projectOptionIndex);

		// With nothing stored, the default instance's empty pattern makes the predicate reject all
		// names.
		if (option == null) {
			return new SimulinkOpaqueLibrariesOption();
		}
		return option;
	}
}
