package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Requirements management connectors; all are account based.
 */
@ExportToTypeScript
public enum ERequirementsManagementTool implements IConnectorEnum<ERequirementsManagementTool> {

	/** Polarion */
	POLARION("Polarion", "images/connectors/polarion.png",
			"https://polarion.plm.automation.siemens.com/", "Reads requirement work items from Polarion Application Lifecycle Management tool.");

	/** Readable name, displayed in the WebUI */
	private final String readableName;

	/** Url to a logo icon, displayed in the WebUI */
	private final String logoUrl;

	/** Link to the website of the connector, displayed in the WebUI */
	private final String websiteUrl;

	/** Description shown in the WebUI */
	private final String description;

	/** Whether this tool is account based */
	private final boolean accountBased;

	/**
	 * accountBased is always true since this is the only constructor.
	 */
	private ERequirementsManagementTool(String readableName, String logoUrl, String websiteUrl, String description) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = true;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	@Override
	public String getDescription() {
		return description;
	}


}
