/*
 * Immutable record tying a Melnevo project ID to the ServiceNow export project ID and a map of
 * string properties, serialized by Jackson and used as the project info inside
 * ServiceNowExportMetaInfo.
 */
package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record MelnevoProjectInfoForServiceNow(@JsonProperty PublicProjectId projectId,
												@JsonProperty PublicProjectId serviceNowExportProjectId,
												@JsonProperty Map<String, String> properties)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	@Override
	public PublicProjectId projectId() {
		return projectId;
	}

	@JsonProperty
	@Override
	public PublicProjectId serviceNowExportProjectId() {
		return serviceNowExportProjectId;
	}

	@JsonProperty
	@Override
	public Map<String, String> properties() {
		// Returns the map passed at construction as it is, so whoever built the record shares that
		// map.
		return properties;
	}
}
