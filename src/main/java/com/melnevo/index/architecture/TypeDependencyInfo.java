package com.melnevo.index.architecture;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A type dependency in an architecture assessment, with the files of both types. */
@IndexValueClass
public class TypeDependencyInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The depending type. */
	@JsonProperty("from")
	private final String from;

	/** The type depended on. */
	@JsonProperty("to")
	private final String to;

	/** The file of the depending type. */
	@JsonProperty("fromPath")
	private final String fromPath;

	/** The file of the type depended on. */
	@JsonProperty("toPath")
	private final String toPath;

	/** Constructor; missing paths default to the type names (as for file-based architectures). */
	@JsonCreator
	public TypeDependencyInfo(@JsonProperty("from") String from, @JsonProperty("to") String to,
			@JsonProperty("fromPath") @Nullable String fromPath, @JsonProperty("toPath") @Nullable String toPath) {
		this.from = from;
		this.to = to;
		this.fromPath = Objects.requireNonNullElse(fromPath, from);
		this.toPath = Objects.requireNonNullElse(toPath, to);
	}

	/** Returns the depending type. */
	public String getFrom() {
		return from;
	}

	/** Returns the type depended on. */
	public String getTo() {
		return to;
	}

	/** Returns the file of the depending type. */
	public String getFromPath() {
		return fromPath;
	}

	/** Returns the file of the type depended on. */
	public String getToPath() {
		return toPath;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TypeDependencyInfo info && info.from.equals(from) && info.to.equals(to);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to);
	}

	@Override
	public String toString() {
		return from + " -> " + to + " (" + fromPath + " -> " + toPath + ")";
	}
}
