package org.solmerio.engine.index.configuration.model;

/**
 * Common view of connector enums for display in the WebUI.
 */
public interface IConnectorEnum<T> extends Comparable<T> {

	/** Returns the readable name */
	public String getReadableName();
	
	/** Returns the url to the logo */
	public String getLogoUrl();

	/** Returns the url to the website */
	public String getWebsiteUrl();

	/** Returns the description */
	public String getDescription();

}
