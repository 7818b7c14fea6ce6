/*
 * Holds a project-level option with one flag that says whether a project's vulnerabilities may be
 * exported to ServiceNow. Jackson fills the flag from its JSON key through the private creator
 * constructor. The public no-argument constructor and the test factory build instances in code.
 * getInstance reads the stored value for a project and falls back to a disabled option, so callers
 * read the flag through isVulnerabilitiesExportEnabled without handling a missing value.
 */
package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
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

import java.io.Serial;
import java.util.Objects;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Options required for export to ServiceNow Application Vulnerability Response.
 */
@ExportToTypeScript
@Option(id = ServiceNowExportSettingsOption.OPTION_ID, name = ServiceNowExportSettingsOption.OPTION_NAME, visibilityFeatureToggle = EFeatureToggle.SERVICE_NOW_PROJECT_OPTIONS, description = ServiceNowExportSettingsOption.OPTION_DESCRIPTION, type = EOptionType.PROJECT, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class ServiceNowExportSettingsOption implements IOption {

	/**
	 * Changing this value makes Java serialization reject instances written under the old value.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/** The option id. */
	public static final String OPTION_ID = "servicenow.vulnerabilities.export";

	/** The option name. */
	public static final String OPTION_NAME = "ServiceNow Vulnerabilities Export Settings";

	/** The option description. */
	@Markdown
	public static final String OPTION_DESCRIPTION = "General settings for the export of vulnerabilities to ServiceNow.";

	/**
	 * The field annotation and the creator parameter both use this key, so stored options only map
	 * onto the flag while the key stays unchanged.
	 */
	private static final String ENABLE_VULNERABILITIES_EXPORT_JSON_PROPERTY = "enableVulnerabilitiesExport";

	/**
	 * Defines whether we want to export vulnerabilities to ServiceNow or not.
	 * <p>
	 * If the property is not present, it's treated as {@code false}.
	 */
	@JsonProperty(ENABLE_VULNERABILITIES_EXPORT_JSON_PROPERTY)
	@OptionFieldDescription(name = "Enable Vulnerabilities Export", description = "Enables the export of security findings and violations to "
		+ "ServiceNow's Application Vulnerability Response (AVR) module. When enabled, the project's vulnerability data can be requested through the "
		+ "export API, which creates paginated exports split into multiple parts to comply with ServiceNow's payload size limits.")
	private final boolean enableVulnerabilitiesExport;

	/** Creates an option with the export disabled. */
	public ServiceNowExportSettingsOption() {
		this(false);
	}

	/**
	 * Jackson builds instances through this constructor, binding the JSON key to the parameter;
	 * being private, other code creates options through the public constructor, of or getInstance.
	 */
	@JsonCreator
	private ServiceNowExportSettingsOption(
		@JsonProperty(ENABLE_VULNERABILITIES_EXPORT_JSON_PROPERTY) boolean enableVulnerabilitiesExport
	) {
		this.enableVulnerabilitiesExport = enableVulnerabilitiesExport;
	}

	/**
	 * Lets tests build an option with either flag value, since the deserializing constructor
	 * cannot be called from outside.
	 */
	@TestOnly
	public static ServiceNowExportSettingsOption of(boolean enableVulnerabilitiesExport) {
		return new ServiceNowExportSettingsOption(enableVulnerabilitiesExport);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
		throws StorageException {
		return null; // No validation necessary
	}

	public static ServiceNowExportSettingsOption getInstance(ProjectOptionIndex projectOptionIndex)
		throws StorageException {
		// Looks the option up through the shared registry in the given project option index; the
		// result may be null, which the return statement handles.
		ServiceNowExportSettingsOption storedOption = ProjectOptionRegistry.getInstance()
			.getOption(
				"<p>",
				OPTION_ID,
				null,
				ServiceNowExportSettingsOption.class,
				projectOptionIndex
			);
		// Without a stored option, a new disabled instance is returned, so the result is never
		// null.
		return Objects.requireNonNullElseGet(storedOption, () -> new ServiceNowExportSettingsOption(false));
	}

	public boolean isVulnerabilitiesExportEnabled() {
		return enableVulnerabilitiesExport;
	}

}
