/*
 * Project option that switches the ServiceNow vulnerability export on and holds the export project
 * ID used in exported item IDs. getInstance reads the stored option from the project option
 * registry and falls back to a disabled default with an empty ID. validate rejects only an enabled
 * option whose ID is empty. The fields are final and are set only through the Jackson constructor,
 * the no-arg default or the test factory.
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

import java.util.Objects;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Project option storing general ServiceNow export settings.
 */
@ExportToTypeScript
@Option(id = ServiceNowExportSettingsOption.OPTION_ID, name = ServiceNowExportSettingsOption.OPTION_NAME, visibilityFeatureToggle = EFeatureToggle.SERVICE_NOW_PROJECT_OPTIONS, description = ServiceNowExportSettingsOption.OPTION_DESCRIPTION, type = EOptionType.PROJECT, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class ServiceNowExportSettingsOption implements IOption {

	private static final long serialVersionUID = 1L;
	public static final String OPTION_ID = "servicenow.vulnerabilities.export";
	public static final String OPTION_NAME = "ServiceNow Vulnerabilities Export Settings";

	@Markdown
	public static final String OPTION_DESCRIPTION = "General settings for the export of vulnerabilities to ServiceNow.";

	/**
	 * dependentOptions names the ID field by its Java field name as a plain string; this links the
	 * toggle to the field declared below.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Enable Vulnerabilities Export", description = "Enables the export of security findings " +
			"and violations to ServiceNow's Application Vulnerability Response (AVR) module. When enabled, the project's " +
			"vulnerability data can be requested through the export API, which creates paginated exports split into " +
			"multiple parts to comply with ServiceNow's payload size limits.", dependentOptions = "serviceNowExportProjectId")
	private final boolean enableVulnerabilitiesExport;

	// NOTE: This option has to be changed, if the property serviceNowExportProjectId is renamed!
	@JsonProperty
	@OptionFieldDescription(name = "ServiceNow Export Project ID", description = "Sets the ServiceNow Export Project ID " +
			"used to build vulnerability item IDs exported to ServiceNow, in the format `{ServiceNow Export Project ID}#{Item ID}`. " +
			"Must be set to a valid Melnevo project ID (primary or alternative) when ServiceNow Vulnerabilities Export is " +
			"enabled. The ServiceNow Export Project ID is used to match incoming ServiceNow status updates to the " +
			"correct project. If multiple projects share the same export ID — for example, an original project and a " +
			"copy — status updates are applied to all of them.")
	private final String serviceNowExportProjectId;

	/**
	 * The default is disabled with an empty ID. It passes validate because the ID check runs only
	 * when the export is enabled.
	 */
	public ServiceNowExportSettingsOption() {
		this(false, "");
	}

	/**
	 * Private, so instances come only from Jackson, the no-arg default, getInstance or the test
	 * factory.
	 */
	@JsonCreator
	private ServiceNowExportSettingsOption(@JsonProperty boolean enableVulnerabilitiesExport,
										   @JsonProperty String serviceNowExportProjectId) {
		this.enableVulnerabilitiesExport = enableVulnerabilitiesExport;
		this.serviceNowExportProjectId = serviceNowExportProjectId;
	}

	/**
	 * Test-only factory for creating an option with specific values.
	 */
	@TestOnly
	public static ServiceNowExportSettingsOption of(boolean enableVulnerabilitiesExport,
													String serviceNowExportProjectId) {
		return new ServiceNowExportSettingsOption(enableVulnerabilitiesExport, serviceNowExportProjectId);
	}

	/**
	 * Returns null when the option is acceptable and an error message otherwise.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// A disabled export is accepted whatever the ID holds. For example, (false, "") gives
		// null, (true, "") gives the message, and (true, "P1") gives null.
		if (!enableVulnerabilitiesExport) {
			return null;
		}
		if (StringUtils.isEmpty(serviceNowExportProjectId)) {
			return "ServiceNow Export Project ID must not be empty when ServiceNow Vulnerabilities Export is enabled.";
		}
		return null;
	}

	/**
	 * Retrieves the stored option entry for this option id. Returns a default value if no entry is stored.
	 */
	public static ServiceNowExportSettingsOption getInstance(ProjectOptionIndex projectOptionIndex) throws StorageException {
		// The registry call can return null when nothing is stored. The following line supplies
		// the fallback, with the same values as the no-arg constructor.
		ServiceNowExportSettingsOption storedOption = ProjectOptionRegistry.getInstance()
				.getOption("<p>", OPTION_ID, null, ServiceNowExportSettingsOption.class, projectOptionIndex);
		return Objects.requireNonNullElseGet(storedOption, () -> new ServiceNowExportSettingsOption(false, ""));
	}

	public boolean isVulnerabilitiesExportEnabled() {
		return enableVulnerabilitiesExport;
	}

	public String getServiceNowExportProjectId() {
		return serviceNowExportProjectId;
	}
}
