package org.solmerio.engine.index.configuration.model;

/**
 * The different code review tools
 */
@Deprecated
public enum ECodeReviewTool implements IConnectorEnum<ECodeReviewTool> {

	/** Crucible */
	CRUCIBLE("Crucible", "images/connectors/crucible.png",
			"https://www.atlassian.com/software/crucible", "Loads code reviews from Atlassian Crucible.", true);

	/** The human readable name of the tool */
	private final String readableName;

	/** The URL to the logo of the tool */
	private final String logoUrl;

	/** The project description */
	private final String description;

	/** The URL to the tool's website */
	private final String websiteUrl;

	
	/** True if connection requires user authentication */
	private final boolean accountBased;
	
	
	/** Constructor */
	private ECodeReviewTool(String readableName, String logoUrl, String websiteUrl, String description, boolean accountBased) {
		// The parameter order puts websiteUrl before description, which differs from the field
		// order; the constant passes its arguments in the constructor's order.
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		// Stored but not returned by any method in this enum.
		this.accountBased = accountBased;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}
}
