package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Represents a potential code scope configuration issue across one or more profiles.
 */
public class CodeScopeValidationViolation {

	/** Human-readable description of the value that caused the violation. */
	@JsonProperty
	private String valueDescription;

	/** Maps profile identifiers to the actual value used in that profile. */
	@JsonProperty
	private Map<String, @Nullable String> valueByProfile;

	@JsonCreator
	public CodeScopeValidationViolation(@JsonProperty String valueDescription,
										@JsonProperty Map<String, String> valueByProfile) {
		this.valueDescription = valueDescription;
		// The map is stored as given, not copied, so later changes by the caller show up here.
		this.valueByProfile = valueByProfile;
	}

	public String getValueDescription() {
		return valueDescription;
	}

	public Map<String, String> getValueByProfile() {
		return valueByProfile;
	}

	public String toHumanReadable() {
		// With no profiles, only the description is shown, without a trailing colon.
		if (valueByProfile.isEmpty()) {
			return valueDescription;
		}
		// Entries appear in the map's iteration order, e.g. "Excluded paths: p1=a, p2=null" for
		// two profiles; null values print as "null".
		String profileValues = valueByProfile.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining(", "));
		return valueDescription + ": " + profileValues;
	}

	@Override
	public String toString() {
		return toHumanReadable();
	}
}
