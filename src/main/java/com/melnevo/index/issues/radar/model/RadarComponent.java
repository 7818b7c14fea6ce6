package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.radar.client.RadarComponentQuery;

import org.jspecify.annotations.Nullable;

/**
 * A Radar component, named in the UI as {@code name | version}.
 *
 * @param id      the component's ID
 * @param name    the component's name
 * @param version the component's version, <code>null</code> if it has none
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RadarComponent(@JsonProperty long id, @JsonProperty String name, @JsonProperty @Nullable String version) {

	/** Separator between the name and the version in a component string. */
	private static final String VERSION_SEPARATOR = " | ";

	/**
	 * Parses a component string of the form {@code name | version} (or only {@code name}) into a query for the
	 * component.
	 */
	public static RadarComponentQuery createQueryFromComponentName(String componentString) {
		int separatorIndex = componentString.lastIndexOf(VERSION_SEPARATOR);
		if (separatorIndex < 0) {
			return new RadarComponentQuery(componentString.trim(), null);
		}
		return new RadarComponentQuery(componentString.substring(0, separatorIndex).trim(),
				componentString.substring(separatorIndex + VERSION_SEPARATOR.length()).trim());
	}

	/** Returns the component string {@code name | version} (or only the name if there is no version). */
	public String toComponentString() {
		if (version == null || version.isEmpty()) {
			return name;
		}
		return name + VERSION_SEPARATOR + version;
	}
}
