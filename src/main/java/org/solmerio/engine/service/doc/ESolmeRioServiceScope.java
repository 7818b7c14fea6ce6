package org.solmerio.engine.service.doc;

/** The scope in which a service of the older service framework is available. */
public enum ESolmeRioServiceScope {

	/** The service is called without a project. */
	GLOBAL,

	/** The service is called for a project ({@code p/[project-id]/[service-name]}). */
	PROJECT
}
