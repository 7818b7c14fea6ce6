package com.melnevo.index.architecture.assessment.shared;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.format.ECodeMappingType;

/**
 * A code mapping of an architecture component: a regular expression on type names (or file paths for file-based
 * architectures) that includes or excludes code, or the name of a component whose code is excluded.
 */
public class CodeMapping implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The kind of mapping. */
	@JsonProperty("type")
	private final ECodeMappingType type;

	/** The pattern (or component name for excluded components). */
	@JsonProperty("pattern")
	private final String pattern;

	/** Constructor. */
	@JsonCreator
	public CodeMapping(@JsonProperty("type") ECodeMappingType type, @JsonProperty("pattern") String pattern) {
		this.type = type;
		this.pattern = pattern;
	}

	/** Returns the kind of mapping. */
	public ECodeMappingType getType() {
		return type;
	}

	/** Returns the pattern (or component name). */
	public String getPattern() {
		return pattern;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CodeMapping mapping && mapping.type == type && mapping.pattern.equals(pattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, pattern);
	}

	@Override
	public String toString() {
		return type.getXmlName() + ": " + pattern;
	}
}
