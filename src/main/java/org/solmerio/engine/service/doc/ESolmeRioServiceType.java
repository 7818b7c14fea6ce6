package org.solmerio.engine.service.doc;

/** The kind of a service of the older service framework, as shown in its documentation. */
public enum ESolmeRioServiceType {

	/** A regular service. */
	CORE("core"),

	/** A service for debugging purposes. */
	DEBUG("debug"),

	/** A service that serves the web UI. */
	WEB_UI("web UI");

	/** The name of the type in the documentation. */
	private final String documentationName;

	ESolmeRioServiceType(String documentationName) {
		this.documentationName = documentationName;
	}

	/** Returns the name of the type in the documentation. */
	public String getDocumentationName() {
		return documentationName;
	}
}
