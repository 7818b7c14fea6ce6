package com.melnevo.index.upload.cppcheck.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/**
 * An {@code <error>} element of a Cppcheck XML report. Its first {@code <location>} is where the error is reported,
 * the others are further locations of the error (e.g. the call stack).
 */
public class CppcheckError {

	/** The ID of the checker (rule). */
	@JsonProperty("id")
	private String id;

	/** The severity. */
	@JsonProperty("severity")
	private String severity;

	/** The short message. */
	@JsonProperty("msg")
	private String msg;

	/** The verbose message. */
	@JsonProperty("verbose")
	private @Nullable String verbose;

	/** The locations. */
	@JsonProperty("location")
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<CppcheckLocation> locations;

	/** Returns the ID of the checker (rule). */
	public String getId() {
		return id;
	}

	/** Returns the severity. */
	public String getSeverity() {
		return severity;
	}

	/** Returns the verbose message, or the short one if there is no verbose message. */
	public String getMessage() {
		if (StringUtils.isEmpty(verbose)) {
			return msg;
		}
		return verbose;
	}

	/** Returns the location the error is reported at, or {@code null} if the error has no location. */
	public @Nullable CppcheckLocation getPrimaryLocation() {
		if (locations == null || locations.isEmpty()) {
			return null;
		}
		return locations.getFirst();
	}

	/** Returns the further locations of the error. */
	public List<CppcheckLocation> getSecondaryLocations() {
		if (locations == null || locations.size() < 2) {
			return new ArrayList<>();
		}
		return locations.subList(1, locations.size());
	}
}
