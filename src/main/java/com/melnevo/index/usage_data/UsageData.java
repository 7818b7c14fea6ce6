/*
 * Gathers the data for one usage report: three identifying strings fixed at construction, a
 * constant checksum placeholder, and report sections that callers attach through setters before
 * Jackson serializes every annotated field.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** Usage Data Transfer Object containing all data to be sent to the Usage Data Collection Endpoint. */
public class UsageData {

	@JsonProperty
	private final String instanceId;

	@JsonProperty
	private final String licenseId;

	@JsonProperty
	private final String version;

	/** Placeholder for the checksum of the payload. */
	@JsonProperty
	private final String checkSum = "##CHECKSUM-PLACEHOLDER##";

	@JsonProperty
	private UserCounts users;


	/**
	 * Same type as users but filled by its own setter, so the two counts are set independently.
	 */
	@JsonProperty
	private UserCounts developers;

	@JsonProperty
	private ProjectConfigurationOverview projects;

	@JsonProperty
	private SystemInformation systemInformation;

	@JsonProperty
	private FeatureUsageCounts features;

	@JsonProperty
	private ErrorStatistics errors;

	/**
	 * Filled by setUserAgentInformation, whose name differs from this field's JSON property name.
	 */
	@JsonProperty
	private Map<String, Integer> userAgents;

	@JsonProperty
	private SapVersionCounts sapVersions;

	/**
	 * Only the three identifying strings are set here; each section field stays null until its
	 * setter runs.
	 */
	public UsageData(String instanceId, String licenseId, String version) {
		this.instanceId = instanceId;
		this.licenseId = licenseId;
		this.version = version;
	}

	public void setUsers(UserCounts users) {
		this.users = users;
	}

	public void setDevelopers(UserCounts developers) {
		this.developers = developers;
	}

	public void setProjects(ProjectConfigurationOverview projects) {
		this.projects = projects;
	}

	public void setSystemInformation(SystemInformation systemInformation) {
		this.systemInformation = systemInformation;
	}

	public void setFeatures(FeatureUsageCounts features) {
		this.features = features;
	}

	public void setErrors(ErrorStatistics errors) {
		this.errors = errors;
	}

	public void setUserAgentInformation(Map<String, Integer> userAgents) {
		this.userAgents = userAgents;
	}

	public void setSapVersions(SapVersionCounts sapVersions) {
		this.sapVersions = sapVersions;
	}
}
