package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A node of a {@link MethodTaintGraph}: a value that enters the method (parameter, field, source, return value of
 * a call) or leaves it (parameter, field, sink, argument of a call).
 */
public abstract class TaintGraphReferenceBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kinds of references. */
	public enum EReferenceType {

		/** A parameter of the method: its value at the start as input, at the end as output. */
		PARAMETER,

		/** A field (attribute or global variable): its value when first read as input, at the end as output. */
		FIELD,

		/** User input. */
		SOURCE,

		/** A critical statement. */
		SINK,

		/** A value passed to a call. */
		METHOD_CALL_ARGUMENT,

		/** A value a call returns (or writes into a parameter or field). */
		METHOD_CALL_RETURN
	}

	private final EReferenceType type;

	private final String name;

	private final @Nullable TextRegionLocation location;

	/** Constructor. */
	protected TaintGraphReferenceBase(EReferenceType type, String name, @Nullable TextRegionLocation location) {
		this.type = type;
		this.name = name;
		this.location = location;
	}

	/** Returns the kind of reference. */
	public EReferenceType getType() {
		return type;
	}

	/** Returns the name, e.g. of the parameter or field, or "variable@file:line" of sources and sinks. */
	public String getName() {
		return name;
	}

	/** Returns the location of the statement of the reference (of the method for parameters and fields). */
	public @Nullable TextRegionLocation getLocation() {
		return location;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof TaintGraphReferenceBase reference && other.getClass() == getClass()
				&& type == reference.type && name.equals(reference.name)
				&& Objects.equals(location, reference.location);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, name, location);
	}

	@Override
	public String toString() {
		return type + " " + name;
	}
}
