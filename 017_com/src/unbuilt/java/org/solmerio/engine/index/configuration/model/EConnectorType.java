package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Type of a connector, every connector corresponds to a subclass of
 * {@link IConnectorEnum}
 */
@ExportToTypeScript
public enum EConnectorType {
	
	/** Source code connectors */
	SOURCE_CODE_REPOSITORY("Source Code Repository", true, ERepositoryConnector.class),
	
	/** Issue trackers */
	ISSUE_TRACKER("Issue Tracker", true, EIssueTracker.class),
	
	/** Requirements management tools */
	REQUIREMENTS_MANAGEMENT_TOOL("Requirements Management Tool", //
			EFeatureToggle.REQUIREMENTS_TRACING.isEnabled(), //
			ERequirementsManagementTool.class);

	/** The display name */
	public final String displayName;
	
	/** Whether this type of connector is enabled */
	public final boolean isEnabled;
	
	/** The subclass of {@link IConnectorEnum} for this connector type */
	public final Class<? extends IConnectorEnum<?>> connectorEnumClass;
	
	/**
	 * The enabled flag is fixed when the enum class initializes; for requirements tools it reads
	 * the feature toggle once, so a later toggle change is not reflected here.
	 */
	private EConnectorType(String name, boolean isEnabled, Class<? extends IConnectorEnum<?>> connectorEnumClass) {
		displayName = name;
		this.isEnabled = isEnabled;
		this.connectorEnumClass = connectorEnumClass;
	}
}
