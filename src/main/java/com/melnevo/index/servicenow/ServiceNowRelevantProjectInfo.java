package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A subset of relevant project data we want to keep in every export. This may cause a small memory overhead for every
 * parted export, but it's okay.
 */
@IndexValueClass
public record ServiceNowRelevantProjectInfo(
	/** Our public ID of the project */
	@JsonProperty("id")
	PublicProjectId id,
	/** Metadata for the specific project */
	@JsonProperty("properties")
	Map<String, String> properties) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	@JsonProperty("id")
	public PublicProjectId id() {
		return id;
	}

	@Override
	@JsonProperty("properties")
	public Map<String, String> properties() {
		return properties;
	}
}
