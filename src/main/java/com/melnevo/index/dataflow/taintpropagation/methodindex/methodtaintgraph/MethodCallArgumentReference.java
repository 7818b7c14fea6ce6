package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A value passed to a parameter of a call.
 */
public class MethodCallArgumentReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	private final CallSite callSite;

	private final String formal;

	/**
	 * Constructor.
	 *
	 * @param formal
	 *            the lower-case name of the parameter, {@code #i} for the i-th parameter of a form, empty for the
	 *            unnamed argument of a method.
	 */
	public MethodCallArgumentReference(CallSite callSite, String formal, @Nullable TextRegionLocation location) {
		super(EReferenceType.METHOD_CALL_ARGUMENT, callSite.callee() + "(" + formal + ")#" + callSite.id(),
				location);
		this.callSite = callSite;
		this.formal = formal;
	}

	/** Returns the call. */
	public CallSite getCallSite() {
		return callSite;
	}

	/** Returns the parameter the value is passed to. */
	public String getFormal() {
		return formal;
	}
}
