package com.melnevo.index.dataflow.taintpropagation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodInfo;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.CallSite;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph.PathStep;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph.TaintFlow;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallArgumentReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference.EReturnParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

/**
 * Propagates taints through the taint graph of a method, using the summaries of its callees at calls: a value passed
 * to a known callee reaches the sinks the callee's summary names for the parameter and comes back at the return
 * values of the same call the summary names; a value passed to an unknown callee comes back at all its return values
 * (unless the graph assumes that unknown methods clear taints). Calls of sanitizers sanitize the data for their sink types.
 * Each reference is visited at most as often as the path limit allows.
 */
class TaintPropagator {

	/** Resolves the procedures a call may call. */
	interface ICalleeResolver {

		/** Returns the callees with their summaries; empty if unknown, null if the callee clears all taints. */
		@Nullable
		List<ResolvedCallee> resolve(CallSite site) throws StorageException;
	}

	/** A callee with its summary. */
	record ResolvedCallee(MethodInfo info, EnrichedMethodTaintGraph summary) {
	}

	/** A start of a propagation with the path that led to it. */
	private record Start(int reference, List<PathStep> path, Set<ETaintSinkType> sanitized,
			@Nullable String sourceName) {
	}

	/** A reference reached with the path that led to it. */
	private record Visit(int reference, List<PathStep> path, Set<ETaintSinkType> sanitized) {
	}

	private final MethodTaintGraph graph;

	private final ICalleeResolver resolver;

	/** Returns the sink types the callee of the name sanitizes for. */
	private final Function<String, Set<ETaintSinkType>> sanitizers;

	private final int pathLimit;

	/** Constructor. */
	TaintPropagator(MethodTaintGraph graph, ICalleeResolver resolver,
			Function<String, Set<ETaintSinkType>> sanitizers, int pathLimit) {
		this.graph = graph;
		this.resolver = resolver;
		this.sanitizers = sanitizers;
		this.pathLimit = Math.max(1, pathLimit);
	}

	/** Computes the summary of the method. */
	EnrichedMethodTaintGraph summarize() throws StorageException {
		EnrichedMethodTaintGraph summary = new EnrichedMethodTaintGraph(graph.getMethodIdentifier());
		List<TaintGraphReferenceBase> references = graph.getReferences();
		for (int i = 0; i < references.size(); i++) {
			TaintGraphReferenceBase reference = references.get(i);
			if (graph.getSuccessors(i).isEmpty()) {
				continue;
			}
			if (reference.getType() == EReferenceType.PARAMETER) {
				summary.setFlows(EnrichedMethodTaintGraph.parameterKey(reference.getName()),
						propagate(new Start(i, List.of(step(reference)), Set.of(), null)));
			} else if (reference.getType() == EReferenceType.FIELD) {
				summary.setFlows(EnrichedMethodTaintGraph.fieldKey(reference.getName()),
						propagate(new Start(i, List.of(step(reference)), Set.of(), null)));
			}
		}
		for (Start start : findSourceStarts(Map.of())) {
			propagate(start).stream().filter(flow -> flow.sinkType() == null).forEach(summary::addSourceFlow);
		}
		return summary;
	}

	/**
	 * Returns the flows from user input to sinks: from sources in the method, from return values of callees that
	 * carry user input and from fields holding user input.
	 *
	 * @param fieldTaints
	 *            the flows of user input into the fields of the file, by field name.
	 */
	List<TaintFlow> findSinkFlows(Map<String, List<TaintFlow>> fieldTaints) throws StorageException {
		List<TaintFlow> result = new ArrayList<>();
		for (Start start : findSourceStarts(fieldTaints)) {
			propagate(start).stream().filter(flow -> flow.sinkType() != null).forEach(result::add);
		}
		return result;
	}

	/** Returns the references that hold user input, with the paths of the input to them. */
	private List<Start> findSourceStarts(Map<String, List<TaintFlow>> fieldTaints) throws StorageException {
		List<Start> starts = new ArrayList<>();
		List<TaintGraphReferenceBase> references = graph.getReferences();
		for (int i = 0; i < references.size(); i++) {
			TaintGraphReferenceBase reference = references.get(i);
			if (reference.getType() == EReferenceType.SOURCE) {
				starts.add(new Start(i, List.of(step(reference)), Set.of(), reference.getName()));
			} else if (reference instanceof MethodCallReturnValueReference returnValue) {
				List<ResolvedCallee> callees = resolver.resolve(returnValue.getCallSite());
				for (ResolvedCallee callee : callees == null ? List.<ResolvedCallee> of() : callees) {
					for (TaintFlow flow : callee.summary().getSourceFlows()) {
						if (returns(returnValue, flow.target(), callee.info())) {
							starts.add(new Start(i, append(flow.path(), step(reference)),
									union(flow.sanitizedFor(), sanitizers.apply(returnValue.getCallSite().callee())),
									flow.sourceName()));
						}
					}
				}
			}
			if (TaintAnalysisUtils.isFieldOrReturnValueForField(reference)) {
				String field = reference instanceof MethodCallReturnValueReference returnValue
						? returnValue.getFormal() : reference.getName();
				for (TaintFlow flow : fieldTaints.getOrDefault(field, List.of())) {
					starts.add(new Start(i, append(flow.path(), step(reference)), flow.sanitizedFor(),
							flow.sourceName()));
				}
			}
		}
		return starts;
	}

	/** Returns the flows from the start to outputs and sinks. */
	private List<TaintFlow> propagate(Start start) throws StorageException {
		List<TaintFlow> flows = new ArrayList<>();
		int[] visits = new int[graph.getReferences().size()];
		Set<String> seen = new HashSet<>();
		Deque<Visit> queue = new ArrayDeque<>();
		queue.add(new Visit(start.reference(), start.path(), start.sanitized()));
		while (!queue.isEmpty()) {
			Visit visit = queue.poll();
			for (int successor : graph.getSuccessors(visit.reference())) {
				TaintGraphReferenceBase reference = graph.getReferences().get(successor);
				List<PathStep> path = append(visit.path(), step(reference));
				switch (reference.getType()) {
				case SINK -> {
					ETaintSinkType sinkType = ((TaintGraphReference) reference).getSinkType();
					if (sinkType != null && !visit.sanitized().contains(sinkType)) {
						flows.add(new TaintFlow(reference.getName(), sinkType, start.sourceName(), path,
								visit.sanitized()));
					}
				}
				case PARAMETER -> flows.add(new TaintFlow(EnrichedMethodTaintGraph.parameterKey(reference.getName()),
						null, start.sourceName(), path, visit.sanitized()));
				case FIELD -> flows.add(new TaintFlow(EnrichedMethodTaintGraph.fieldKey(reference.getName()), null,
						start.sourceName(), path, visit.sanitized()));
				case METHOD_CALL_ARGUMENT -> passToCall((MethodCallArgumentReference) reference, path,
						visit.sanitized(), start.sourceName(), flows, queue, visits, seen);
				default -> enqueue(queue, successor, path, visit.sanitized(), visits, seen);
				}
			}
		}
		return flows;
	}

	/** Propagates a value passed to a call through the summaries of its callees. */
	private void passToCall(MethodCallArgumentReference argument, List<PathStep> path, Set<ETaintSinkType> sanitized,
			@Nullable String sourceName, List<TaintFlow> flows, Deque<Visit> queue, int[] visits, Set<String> seen)
			throws StorageException {
		CallSite site = argument.getCallSite();
		Set<ETaintSinkType> callSanitized = union(sanitized, sanitizers.apply(site.callee()));
		List<ResolvedCallee> callees = resolver.resolve(site);
		if (callees == null || callees.isEmpty() && graph.isUnknownMethodsClearTaints()) {
			return;
		}
		List<TaintGraphReferenceBase> references = graph.getReferences();
		for (int i = 0; i < references.size(); i++) {
			if (!(references.get(i) instanceof MethodCallReturnValueReference returnValue)
					|| !returnValue.getCallSite().equals(site)) {
				continue;
			}
			if (callees.isEmpty() && returnValue.getReturnValueType() != EReturnParameterType.FIELD) {
				enqueue(queue, i, append(path, step(returnValue)), callSanitized, visits, seen);
			}
			for (ResolvedCallee callee : callees) {
				for (TaintFlow flow : getCalleeFlows(callee, argument)) {
					if (flow.sinkType() == null && returns(returnValue, flow.target(), callee.info())) {
						enqueue(queue, i, append(concat(path, flow.path()), step(returnValue)),
								union(callSanitized, flow.sanitizedFor()), visits, seen);
					}
				}
			}
		}
		for (ResolvedCallee callee : callees) {
			for (TaintFlow flow : getCalleeFlows(callee, argument)) {
				Set<ETaintSinkType> flowSanitized = union(callSanitized, flow.sanitizedFor());
				if (flow.sinkType() != null && !flowSanitized.contains(flow.sinkType())) {
					flows.add(new TaintFlow(flow.target(), flow.sinkType(), sourceName, concat(path, flow.path()),
							flowSanitized));
				}
			}
		}
	}

	/** Returns the flows of the callee from the parameter the argument is passed to. */
	private static List<TaintFlow> getCalleeFlows(ResolvedCallee callee, MethodCallArgumentReference argument) {
		String parameter = callee.info().resolveFormal(argument.getFormal(), false);
		if (parameter == null) {
			return List.of();
		}
		return callee.summary().getFlows(EnrichedMethodTaintGraph.parameterKey(parameter));
	}

	/** Returns whether the return value of a call is the output of the callee with the key. */
	private static boolean returns(MethodCallReturnValueReference returnValue, String outputKey, MethodInfo callee) {
		if (returnValue.getReturnValueType() == EReturnParameterType.FIELD) {
			return outputKey.equals(EnrichedMethodTaintGraph.fieldKey(returnValue.getFormal()));
		}
		String parameter = callee.resolveFormal(returnValue.getFormal(), true);
		return parameter != null && outputKey.equals(EnrichedMethodTaintGraph.parameterKey(parameter));
	}

	private void enqueue(Deque<Visit> queue, int reference, List<PathStep> path, Set<ETaintSinkType> sanitized,
			int[] visits, Set<String> seen) {
		Set<ETaintSinkType> normalized = union(sanitized, List.of());
		if (visits[reference] < pathLimit && seen.add(reference + ":" + normalized)) {
			visits[reference]++;
			queue.add(new Visit(reference, path, normalized));
		}
	}

	/** Returns the step of a path at the reference. */
	static PathStep step(TaintGraphReferenceBase reference) {
		String description = switch (reference.getType()) {
		case PARAMETER -> "Parameter " + reference.getName();
		case FIELD -> "Field " + reference.getName();
		case SOURCE -> "User input " + reference.getName();
		case SINK -> "Used in critical statement " + reference.getName();
		case METHOD_CALL_ARGUMENT -> "Passed to " + ((MethodCallArgumentReference) reference).getCallSite().callee();
		case METHOD_CALL_RETURN -> "Returned from "
				+ ((MethodCallReturnValueReference) reference).getCallSite().callee();
		};
		return new PathStep(reference.getLocation(), description);
	}

	private static List<PathStep> append(List<PathStep> path, PathStep step) {
		List<PathStep> result = new ArrayList<>(path);
		result.add(step);
		return result;
	}

	private static List<PathStep> concat(List<PathStep> first, List<PathStep> second) {
		List<PathStep> result = new ArrayList<>(first);
		result.addAll(second);
		return result;
	}

	private static Set<ETaintSinkType> union(Collection<ETaintSinkType> first, Collection<ETaintSinkType> second) {
		Set<ETaintSinkType> result = EnumSet.noneOf(ETaintSinkType.class);
		result.addAll(first);
		result.addAll(second);
		return result;
	}
}
