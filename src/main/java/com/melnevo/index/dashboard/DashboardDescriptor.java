package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Full descriptor of a (referenced) dashboard. This is used for dashboards and
 * dashlets to both store and retrieve the data.
 */
@IndexValueClass(containedInBackup = true)
public class DashboardDescriptor extends DashboardDescriptorBase {
	/**
	 * Serializable because it is stored in the index and included in backups.
	 */
	private static final long serialVersionUID = 1L;

	/** The comment that comes with this dashboard. */
	@JsonProperty
	public String comment;
}
