package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A value a call hands back: its return value, the value of a parameter it writes, or the value of a field it may
 * change as side effect.
 */
public class MethodCallReturnValueReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The ways a call hands back values. */
	public enum EReturnParameterType {

		/** The returning parameter (functional call). */
		RETURNING,

		/** A parameter the callee writes (exporting, changing, tables). */
		PARAMETER,

		/** A field the callee may change. */
		FIELD
	}

	private final CallSite callSite;

	private final String formal;

	private final EReturnParameterType returnValueType;

	/**
	 * Constructor.
	 *
	 * @param formal
	 *            the lower-case name of the parameter or field; {@code #i} for the i-th parameter of a form, empty for
	 *            the returning parameter.
	 */
	public MethodCallReturnValueReference(CallSite callSite, String formal, EReturnParameterType returnValueType,
			@Nullable TextRegionLocation location) {
		super(EReferenceType.METHOD_CALL_RETURN, callSite.callee() + "->" + formal + "#" + callSite.id(), location);
		this.callSite = callSite;
		this.formal = formal;
		this.returnValueType = returnValueType;
	}

	/** Returns the call. */
	public CallSite getCallSite() {
		return callSite;
	}

	/** Returns the parameter or field. */
	public String getFormal() {
		return formal;
	}

	/** Returns how the call hands back the value. */
	public EReturnParameterType getReturnValueType() {
		return returnValueType;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return super.equals(other) && returnValueType == ((MethodCallReturnValueReference) other).returnValueType;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + returnValueType.hashCode();
	}
}
