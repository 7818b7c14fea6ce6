package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Contains information about an {@link ServiceNowExportItem}s associated CVE in the Analysis. */
@IndexValueClass
public record ServiceNowCveInfo(@JsonProperty("cve") String id, @JsonProperty @Nullable Float cvssV3Score)
		implements Serializable {

	/**
	 * Bumping this breaks Java deserialization of stored instances; it is part of the index value
	 * format.
	 */
	private static final long serialVersionUID = 1L;

	/** The CVE-ID (e.g. CVE-2023-45127) */
	@JsonProperty("cve")
	@Override
	public String id() {
		// The accessor repeats the "cve" JSON name so serialization and deserialization both use
		// it instead of "id".
		return id;
	}

	/** The items CVSS v3.0 or v3.1 score */
	@JsonProperty
	@Override
	public @Nullable Float cvssV3Score() {
		return cvssV3Score;
	}
}
