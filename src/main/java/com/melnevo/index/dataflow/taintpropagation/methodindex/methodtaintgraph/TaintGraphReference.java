package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A parameter, field, source or sink in a {@link MethodTaintGraph}.
 */
public class TaintGraphReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	private final @Nullable ETaintSinkType sinkType;

	/**
	 * Constructor.
	 *
	 * @param sinkType
	 *            the kind of sink; only for sinks.
	 */
	public TaintGraphReference(EReferenceType type, String name, @Nullable TextRegionLocation location,
			@Nullable ETaintSinkType sinkType) {
		super(type, name, location);
		this.sinkType = sinkType;
	}

	/** Returns the kind of sink, null for other references. */
	public @Nullable ETaintSinkType getSinkType() {
		return sinkType;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return super.equals(other) && sinkType == ((TaintGraphReference) other).sinkType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), sinkType);
	}

	@Override
	public String toString() {
		return sinkType == null ? super.toString() : super.toString() + " (" + sinkType + ")";
	}
}
