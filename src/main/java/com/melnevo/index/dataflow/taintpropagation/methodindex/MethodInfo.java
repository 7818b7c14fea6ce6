package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.EBindingDirection;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.ECallKind;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

/**
 * A procedure (method, function module, form or event block) of the analyzed code with its signature.
 */
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uniformPath;

	private final String name;

	private final @Nullable String className;

	private final @Nullable ECallKind kind;

	private final ArrayList<ParameterInfo> parameters;

	private final boolean rfcEnabled;

	private final TextRegionLocation location;

	/**
	 * Constructor.
	 *
	 * @param name
	 *            the lower-case name as in the head of the procedure, e.g. "run" or "zif_a~run".
	 * @param className
	 *            the lower-case class of a method.
	 * @param kind
	 *            how the procedure is called; null for procedures that are not called (events, modules).
	 * @param rfcEnabled
	 *            whether the function module may be called remotely.
	 * @param location
	 *            the location of the head of the procedure.
	 */
	public MethodInfo(String uniformPath, String name, @Nullable String className, @Nullable ECallKind kind,
			List<ParameterInfo> parameters, boolean rfcEnabled, TextRegionLocation location) {
		this.uniformPath = uniformPath;
		this.name = name;
		this.className = className;
		this.kind = kind;
		this.parameters = new ArrayList<>(parameters);
		this.rfcEnabled = rfcEnabled;
		this.location = location;
	}

	/** Returns the identifier of the method, made of its path, class and name. */
	public String getIdentifier() {
		return TaintAnalysisUtils.buildMethodIdentifier(uniformPath,
				className == null ? name : className + "=>" + name);
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the lower-case name as in the head of the procedure. */
	public String getName() {
		return name;
	}

	/** Returns the name callers use: for implementations of interface methods the part after the "~". */
	public String getSimpleName() {
		return getSimpleName(name);
	}

	/** Returns the name callers use for the name of a procedure or a method identifier. */
	public static String getSimpleName(String name) {
		int delimiter = name.lastIndexOf(TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER);
		String simpleName = delimiter < 0 ? name
				: name.substring(delimiter + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER.length());
		simpleName = simpleName.substring(simpleName.lastIndexOf('>') + 1);
		return simpleName.substring(simpleName.lastIndexOf('~') + 1);
	}

	/** Returns the lower-case class of a method, null for other procedures. */
	public @Nullable String getClassName() {
		return className;
	}

	/** Returns how the procedure is called; null for procedures that are not called. */
	public @Nullable ECallKind getKind() {
		return kind;
	}

	/** Returns the parameters in the order of the signature. */
	public List<ParameterInfo> getParameters() {
		return parameters;
	}

	/** Returns whether the function module may be called remotely. */
	public boolean isRfcEnabled() {
		return rfcEnabled;
	}

	/** Returns the location of the head of the procedure. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/**
	 * Returns the name of the parameter a binding of a call names: the i-th parameter for {@code #i} (forms), the
	 * returning parameter (output) or the first importing parameter (input) for the unnamed one.
	 */
	public @Nullable String resolveFormal(String formal, boolean output) {
		if (formal.startsWith("#")) {
			int index = Integer.parseInt(formal.substring(1));
			return index < parameters.size() ? parameters.get(index).name() : null;
		}
		if (!formal.isEmpty()) {
			return formal;
		}
		return parameters.stream().filter(parameter -> output ? parameter.returning()
				: parameter.direction() == EBindingDirection.IN).map(ParameterInfo::name).findFirst().orElse(null);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof MethodInfo info && getIdentifier().equals(info.getIdentifier())
				&& Objects.equals(kind, info.kind) && parameters.equals(info.parameters)
				&& rfcEnabled == info.rfcEnabled && location.equals(info.location);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getIdentifier(), kind, parameters, rfcEnabled);
	}

	@Override
	public String toString() {
		return getIdentifier() + parameters;
	}

	/**
	 * A parameter.
	 *
	 * @param name
	 *            the lower-case name.
	 * @param direction
	 *            the direction seen from callers.
	 * @param table
	 *            whether it is a TABLES parameter of a function module or form.
	 */
	public record ParameterInfo(String name, EBindingDirection direction, boolean returning, boolean byValue,
			boolean table) implements Serializable {
	}
}
