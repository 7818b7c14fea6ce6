package org.solmerio.engine.service.api.doc;

/** The kind of a service, used to decide whether it appears in the API documentation. */
public enum EServiceType {

	/** A regular service of the REST API. */
	API,

	/** A service that only serves the web UI (pages, scripts, fonts, ...); it is hidden from the API documentation. */
	WEB_UI,

	/** A service for debugging purposes. */
	DEBUG
}
