package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * The interprocedural summary of a method: its taint graph enriched by the summaries of its callees. It states to
 * which outputs (parameters and fields) and sinks the inputs (parameters and fields) of the method flow, and which
 * outputs carry user input from sources in the method or its callees.
 */
public class EnrichedMethodTaintGraph implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String methodIdentifier;

	/** The flows by input key (see {@link #parameterKey} and {@link #fieldKey}). */
	private final HashMap<String, ArrayList<TaintFlow>> flowsByInput = new HashMap<>();

	/** The flows from sources to outputs. */
	private final ArrayList<TaintFlow> sourceFlows = new ArrayList<>();

	/** Constructor. */
	public EnrichedMethodTaintGraph(String methodIdentifier) {
		this.methodIdentifier = methodIdentifier;
	}

	/** Returns the identifier of the method. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Returns the key of the parameter (as input or output). */
	public static String parameterKey(String name) {
		return "p:" + name;
	}

	/** Returns the key of the field (as input or output). */
	public static String fieldKey(String name) {
		return "f:" + name;
	}

	/** Sets the flows from the input. */
	public void setFlows(String inputKey, List<TaintFlow> flows) {
		flowsByInput.put(inputKey, new ArrayList<>(flows));
	}

	/** Returns the flows from the input (to outputs and sinks). */
	public List<TaintFlow> getFlows(String inputKey) {
		return flowsByInput.getOrDefault(inputKey, new ArrayList<>());
	}

	/** Adds a flow from a source to an output. */
	public void addSourceFlow(TaintFlow flow) {
		sourceFlows.add(flow);
	}

	/** Returns the flows from sources to outputs. */
	public List<TaintFlow> getSourceFlows() {
		return sourceFlows;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof EnrichedMethodTaintGraph graph && methodIdentifier.equals(graph.methodIdentifier)
				&& flowsByInput.equals(graph.flowsByInput) && sourceFlows.equals(graph.sourceFlows);
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodIdentifier, flowsByInput, sourceFlows);
	}

	@Override
	public String toString() {
		return methodIdentifier + ": " + flowsByInput + ", sources " + sourceFlows;
	}

	/**
	 * A step of a flow: a statement and what happens there.
	 */
	public record PathStep(TextRegionLocation location, String description) implements Serializable {
	}

	/**
	 * A flow of tainted data.
	 *
	 * @param target
	 *            the key of the output (see {@link EnrichedMethodTaintGraph#parameterKey} and
	 *            {@link EnrichedMethodTaintGraph#fieldKey}) or the name of the sink.
	 * @param sinkType
	 *            the kind of sink, null for flows to outputs.
	 * @param sourceName
	 *            the name of the source of flows from sources, null for flows from inputs.
	 * @param path
	 *            the steps of the flow.
	 * @param sanitizedFor
	 *            the kinds of sinks the data of the flow is sanitized for.
	 */
	public record TaintFlow(String target, @Nullable ETaintSinkType sinkType, @Nullable String sourceName,
			List<PathStep> path, Set<ETaintSinkType> sanitizedFor) implements Serializable {

		/** Constructor; copies the path and sanitized kinds into serializable collections. */
		public TaintFlow {
			path = List.copyOf(path);
			sanitizedFor = Set.copyOf(sanitizedFor);
		}
	}
}
