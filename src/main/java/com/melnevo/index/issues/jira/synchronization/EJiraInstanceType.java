package com.melnevo.index.issues.jira.synchronization;

import org.jspecify.annotations.Nullable;

/**
 * The kind of Jira deployment, which determines the REST endpoints and the table markup used.
 */
public enum EJiraInstanceType {

	/** Jira Cloud. */
	CLOUD,

	/** Jira Server or Data Center. */
	DATACENTER;

	/**
	 * Returns the instance type for the deployment type reported by Jira's server info ("Cloud", "Server" or
	 * "DataCenter"); unknown or missing types are taken as Data Center.
	 */
	public static EJiraInstanceType fromType(@Nullable String deploymentType) {
		if ("cloud".equalsIgnoreCase(deploymentType)) {
			return CLOUD;
		}
		return DATACENTER;
	}
}
