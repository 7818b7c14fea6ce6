/*
 * Pairs an internal project id with an entry UUID and converts to and from the single string
 * "projectId/entryId", which Jackson uses as the JSON form through @JsonValue and @JsonCreator.
 */
package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Identifies a single portfolio entry within one project. */
@IndexValueClass
public record PortfolioEntryKey(InternalProjectId projectId, UUID entryId) implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = "/";

	/** Returns the key in the form "projectId/entryId". */
	@JsonValue
	public String asString() {
		return projectId + SEPARATOR + entryId;
	}

	/** Parses a key of the form "projectId/entryId". */
	@JsonCreator
	public static PortfolioEntryKey fromString(String value) {
		// Splits at the first slash: in "a/<uuid>", "a" becomes the project id, and the remainder
		// must parse as a UUID, otherwise UUID.fromString throws IllegalArgumentException.
		int separatorIndex = value.indexOf(SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException(
					"Expected a portfolio entry key of the form \"projectId/entryId\", but got \"" + value + "\"");
		}
		return new PortfolioEntryKey(new InternalProjectId(value.substring(0, separatorIndex)),
				UUID.fromString(value.substring(separatorIndex + SEPARATOR.length())));
	}
}
