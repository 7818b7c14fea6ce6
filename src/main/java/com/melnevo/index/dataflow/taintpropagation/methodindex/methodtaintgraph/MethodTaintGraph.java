package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * The taint graph of a method: which values entering the method (parameters, fields, sources, return values of
 * calls) flow into which values leaving it (parameters, fields, sinks, arguments of calls). An edge from a reference
 * to another one means that the value of the first may be contained in the value of the second.
 */
public class MethodTaintGraph implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String methodIdentifier;

	private final ArrayList<TaintGraphReferenceBase> references = new ArrayList<>();

	/** The successors of the references, by index. */
	private final ArrayList<TreeSet<Integer>> successors = new ArrayList<>();

	/** Whether the generation was aborted, so that the graph may lack flows. */
	private boolean partial = false;

	/** Whether calls of methods without known implementation are assumed to propagate no taints. */
	private final boolean unknownMethodsClearTaints;

	/** Constructor. */
	public MethodTaintGraph(String methodIdentifier, boolean unknownMethodsClearTaints) {
		this.methodIdentifier = methodIdentifier;
		this.unknownMethodsClearTaints = unknownMethodsClearTaints;
	}

	/** Returns the identifier of the method (see {@link TaintAnalysisUtils#buildMethodIdentifier}). */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Adds the reference and returns its index. */
	public int addReference(TaintGraphReferenceBase reference) {
		references.add(reference);
		successors.add(new TreeSet<>());
		return references.size() - 1;
	}

	/** Adds an edge; returns whether it is new. */
	public boolean addEdge(int from, int to) {
		return successors.get(from).add(to);
	}

	/** Returns the references. */
	public List<TaintGraphReferenceBase> getReferences() {
		return Collections.unmodifiableList(references);
	}

	/** Returns the indices of the successors of the reference at the index. */
	public Set<Integer> getSuccessors(int index) {
		return Collections.unmodifiableSet(successors.get(index));
	}

	/** Returns whether the generation was aborted, so that the graph may lack flows. */
	public boolean isPartial() {
		return partial;
	}

	/** Returns whether calls of methods without known implementation are assumed to propagate no taints. */
	public boolean isUnknownMethodsClearTaints() {
		return unknownMethodsClearTaints;
	}

	/** Marks the graph as partial. */
	public void setPartial() {
		partial = true;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof MethodTaintGraph graph && methodIdentifier.equals(graph.methodIdentifier)
				&& partial == graph.partial
				&& unknownMethodsClearTaints == graph.unknownMethodsClearTaints && references.equals(graph.references)
				&& successors.equals(graph.successors);
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodIdentifier, partial, unknownMethodsClearTaints, references, successors);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(methodIdentifier).append(partial ? " (partial)" : "").append('\n');
		for (int i = 0; i < references.size(); i++) {
			builder.append(i).append(": ").append(references.get(i)).append(" -> ").append(successors.get(i))
					.append('\n');
		}
		return builder.toString();
	}
}
