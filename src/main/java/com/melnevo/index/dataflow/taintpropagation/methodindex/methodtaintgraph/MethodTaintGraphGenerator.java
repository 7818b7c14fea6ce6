package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.ReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.Binding;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.Call;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.EBindingDirection;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.ECallKind;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.EStatementKind;
import com.melnevo.index.dataflow.taintpropagation.methodindex.AbapMethodExtractor.ExtractedMethod;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodInfo;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodInfo.ParameterInfo;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference.EReturnParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Generates the {@link MethodTaintGraph}s of the procedures of an ABAP file by a forward data flow analysis over
 * their control flow graphs. The state at a statement maps each variable to the references whose values it may
 * contain. Reads of fields (attributes and global data of the file) not yet written in the procedure stand for the
 * field's value as input, reads of selection screen parameters for user input. A call turns the values passed to it
 * into argument references and hands back return value references; a call of a procedure of the same class or
 * program may change the fields the procedure uses (or all fields, if side effects on unused fields are supported).
 * At the end of the procedure, the values of its output parameters and of the fields flow into their references.
 */
public class MethodTaintGraphGenerator {

	/** The maximal number of statement evaluations per procedure, after which the generation is aborted. */
	private static final int MAX_EVALUATIONS = 100_000;

	/** Marks in a state that a variable may still hold the references it holds where not written (see current). */
	private static final int IMPLICIT = -1;

	private final TokenElementInfo element;

	private final StringOffsetTransformer transformer;

	private final LineOffsetConverter lines;

	private final AbapDataFlowHeuristic heuristic;

	/** The attributes and global variables of the file. */
	private final Set<String> fields = new HashSet<>();

	/** The selection screen parameters of the file. */
	private final Set<String> userInputs = new HashSet<>();

	/** The simple names of the methods and forms of the file, which unqualified calls may call. */
	private final Set<String> localProcedures = new HashSet<>();

	private final boolean supportSideEffectsOnUnusedFields;

	private final boolean storePartialGraphOnAbort;

	private final boolean rfcParametersAreSources;

	private final boolean rfcExportingParametersAreSources;

	private final boolean unknownMethodsClearTaints;

	/** The SAP-owned namespaces if calls to the SAP library are ignored, else null. */
	private final @Nullable Set<String> sapNamespaces;

	/**
	 * Constructor.
	 *
	 * @param options
	 *            the names of the enabled taint analysis options.
	 * @param sapNamespaces
	 *            the SAP-owned namespaces if calls to the SAP library are ignored, else null.
	 */
	public MethodTaintGraphGenerator(TokenElementInfo element, Collection<String> options,
			@Nullable Set<String> sapNamespaces) {
		this.sapNamespaces = sapNamespaces;
		this.unknownMethodsClearTaints = options.contains("ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS");
		this.element = element;
		this.transformer = new StringOffsetTransformer(element.getFilterDeletions());
		this.lines = new LineOffsetConverter(element.getText());
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		this.heuristic = new AbapDataFlowHeuristic(entities == null ? List.of() : entities);
		this.supportSideEffectsOnUnusedFields = options.contains("SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS");
		this.storePartialGraphOnAbort = options.contains("STORE_PARTIAL_GRAPH_ON_ABORT");
		this.rfcParametersAreSources = options
				.contains("TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE");
		this.rfcExportingParametersAreSources = options
				.contains("TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE");
		if (entities != null) {
			collectFields(entities);
		}
	}

	/**
	 * Collects the variables declared outside of procedures (selection screen parameters are user input) and the
	 * procedures of the file.
	 */
	private void collectFields(List<ShallowEntity> entities) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (entity.getType() == EShallowEntityType.METHOD && entity.getName() != null) {
				localProcedures.add(MethodInfo.getSimpleName(AbapDataFlowHeuristic.getProcedureName(entity)));
			}
			boolean userInput = Set.of("parameters", "select-options").contains(entity.getSubtype());
			if (entity.getType() != EShallowEntityType.ATTRIBUTE && !userInput || ShallowEntityTraversalUtils
					.findParentEntity(entity, parent -> parent.getType() == EShallowEntityType.METHOD).isPresent()) {
				continue;
			}
			Set<String> declared = heuristic.analyze(entity.includedTokens(), EStatementKind.SIMPLE)
					.getDeclaredVariables();
			fields.addAll(declared);
			if (userInput) {
				userInputs.addAll(declared);
			}
		}
	}

	/**
	 * Generates the graph of the procedure; returns null if the generation was aborted and partial graphs are not
	 * stored.
	 */
	public @Nullable MethodTaintGraph generate(ExtractedMethod method) {
		return new Generation(method.info(), method.graph()).run();
	}

	/** The generation of the graph of a procedure. */
	private class Generation {

		private final MethodInfo info;

		private final ControlFlowGraph cfg;

		private final MethodTaintGraph graph;

		private final Map<String, Integer> referenceIndices = new HashMap<>();

		/** The facts about the statement of each node, computed once. */
		private final Map<ControlFlowNode, NodeFacts> facts = new HashMap<>();

		/** The fields whose values calls in the same class or program may change. */
		private final Set<String> sideEffectFields = new HashSet<>();

		private Generation(MethodInfo info, ControlFlowGraph cfg) {
			this.info = info;
			this.cfg = cfg;
			this.graph = new MethodTaintGraph(info.getIdentifier(), unknownMethodsClearTaints);
		}

		private @Nullable MethodTaintGraph run() {
			List<ControlFlowNode> nodes = cfg.listDepthFirst();
			for (ControlFlowNode node : nodes) {
				sideEffectFields.addAll(node.getReadWriteInfo().getReadVariables());
				sideEffectFields.addAll(node.getReadWriteInfo().getWrittenVariables());
			}
			sideEffectFields.retainAll(fields);
			if (supportSideEffectsOnUnusedFields) {
				sideEffectFields.addAll(fields);
			}

			Map<ControlFlowNode, Map<String, Set<Integer>>> states = new HashMap<>();
			states.put(cfg.getRoot(), createEntryState());
			ArrayDeque<ControlFlowNode> worklist = new ArrayDeque<>(List.of(cfg.getRoot()));
			Set<ControlFlowNode> queued = new HashSet<>(worklist);
			int evaluations = 0;
			while (!worklist.isEmpty()) {
				if (++evaluations > MAX_EVALUATIONS) {
					if (!storePartialGraphOnAbort) {
						return null;
					}
					graph.setPartial();
					break;
				}
				ControlFlowNode node = worklist.poll();
				queued.remove(node);
				Map<String, Set<Integer>> out = transfer(node, states.get(node));
				for (ControlFlowNode successor : node.getSuccessors()) {
					Map<String, Set<Integer>> merged = merge(states.get(successor), out);
					if (merged != null) {
						states.put(successor, merged);
						if (queued.add(successor)) {
							worklist.add(successor);
						}
					}
				}
			}
			Map<String, Set<Integer>> exitState = states.get(cfg.getExit());
			if (exitState != null) {
				addOutputEdges(exitState);
			}
			return graph;
		}

		/** Parameters passed in hold their references; those of remote-enabled function modules also user input. */
		private Map<String, Set<Integer>> createEntryState() {
			Map<String, Set<Integer>> entry = new HashMap<>();
			for (ParameterInfo parameter : info.getParameters()) {
				Set<Integer> origins = new HashSet<>();
				boolean output = parameter.direction() == EBindingDirection.OUT;
				if (!output) {
					origins.add(parameterReference(parameter.name()));
				}
				if (info.isRfcEnabled() && (output ? rfcExportingParametersAreSources : rfcParametersAreSources)) {
					origins.add(reference("S:rfc:" + parameter.name(), () -> new TaintGraphReference(
							EReferenceType.SOURCE, TaintAnalysisUtils.getReferenceNameForRfcSource(info.getLocation(),
									parameter.name()), info.getLocation(), null)));
				}
				entry.put(parameter.name(), origins);
			}
			return entry;
		}

		/** The values of output parameters and fields at the end flow into their references. */
		private void addOutputEdges(Map<String, Set<Integer>> exitState) {
			for (ParameterInfo parameter : info.getParameters()) {
				if (parameter.direction() != EBindingDirection.IN) {
					int target = parameterReference(parameter.name());
					exitState.getOrDefault(parameter.name(), Set.of()).forEach(origin -> graph.addEdge(origin, target));
				}
			}
			for (Map.Entry<String, Set<Integer>> entry : exitState.entrySet()) {
				if (fields.contains(entry.getKey()) && info.getParameters().stream()
						.noneMatch(parameter -> parameter.name().equals(entry.getKey()))) {
					int target = fieldReference(entry.getKey());
					entry.getValue().stream().filter(origin -> origin != target && origin != IMPLICIT)
							.forEach(origin -> graph.addEdge(origin, target));
				}
			}
		}

		/** Returns the state after the statement of the node; adds the edges into arguments and sinks. */
		private Map<String, Set<Integer>> transfer(ControlFlowNode node, Map<String, Set<Integer>> in) {
			Map<String, Set<Integer>> out = new HashMap<>(in);
			if (node.isSynthetic()) {
				return out;
			}
			NodeFacts nodeFacts = facts.computeIfAbsent(node, NodeFacts::new);
			Map<Call, Set<Integer>> results = new HashMap<>();
			for (int c = 0; c < nodeFacts.calls.size(); c++) {
				Call call = nodeFacts.calls.get(c);
				CallSite site = new CallSite(call.callee(), call.qualifier(), call.kind(), call.dynamic(),
						node.getId() * 100 + c, sapNamespaces != null
								&& CallSite.isSapLibrary(call.callee(), call.qualifier(), call.kind(), sapNamespaces));
				for (Binding binding : call.bindings()) {
					if (binding.direction() != EBindingDirection.OUT) {
						Set<Integer> origins = originsOfRange(binding.start(), binding.end(), nodeFacts, results, in);
						if (!origins.isEmpty()) {
							int argument = reference("A:" + site.id() + ":" + binding.formal(),
									() -> new MethodCallArgumentReference(site, binding.formal(), nodeFacts.location));
							origins.forEach(origin -> graph.addEdge(origin, argument));
						}
					}
				}
				boolean source = AbapTaintPatterns.isSourceCall(call);
				Set<Integer> result = new HashSet<>();
				if (source) {
					result.add(sourceReference(site, nodeFacts.tokens.get(call.nameIndex()), nodeFacts.location));
				} else if (call.kind() == ECallKind.METHOD) {
					result.add(returnReference(site, "", EReturnParameterType.RETURNING, nodeFacts.location));
				}
				results.put(call, result);
				for (Binding binding : call.bindings()) {
					if (binding.direction() != EBindingDirection.IN) {
						nodeFacts.outputs.put(binding, source ? result : Set.of(returnReference(site, binding.formal(),
								EReturnParameterType.PARAMETER, nodeFacts.location)));
					}
				}
				if (call.kind() != ECallKind.FUNCTION && "".equals(call.qualifier()) && !call.dynamic()
						&& localProcedures.contains(call.callee())) {
					for (String field : sideEffectFields) {
						int changed = returnReference(site, field, EReturnParameterType.FIELD, nodeFacts.location);
						out.put(field, union(current(out, field, nodeFacts.tokens.get(call.nameIndex())),
								Set.of(changed)));
					}
				}
			}
			for (VariableWrite write : nodeFacts.info.getAllWrites()) {
				int index = nodeFacts.indexOf.get(write.token());
				Set<Integer> origins = null;
				for (Call call : nodeFacts.calls) {
					for (Binding binding : call.bindings()) {
						if (origins == null && binding.direction() != EBindingDirection.IN && binding.contains(index)) {
							origins = nodeFacts.outputs.get(binding);
						}
					}
				}
				if (origins == null) {
					origins = originsOfRange(0, nodeFacts.tokens.size(), nodeFacts, results, in);
				}
				String variable = write.getChangedVariable();
				out.put(variable, write.partial() ? union(current(out, variable, write.token()), origins) : origins);
			}
			for (AbapTaintPatterns.Sink sink : nodeFacts.sinks) {
				Set<Integer> origins = originsOfRange(sink.start(), sink.end(), nodeFacts, results, in);
				if (!origins.isEmpty()) {
					int named = sink.start();
					for (int i = sink.end() - 1; i >= sink.start(); i--) {
						String read = nodeFacts.readsAt.get(i);
						if (read != null && !current(in, read, nodeFacts.tokens.get(i)).isEmpty()) {
							named = i;
						}
					}
					IToken token = nodeFacts.tokens.get(named);
					String variable = nodeFacts.readsAt.getOrDefault(named, token.getText());
					int target = reference("K:" + node.getId() + ":" + sink.type() + ":" + sink.start(),
							() -> new TaintGraphReference(EReferenceType.SINK,
									TaintAnalysisUtils.getReferenceNameForSourceOrSink(token, variable),
									nodeFacts.location, sink.type()));
					origins.forEach(origin -> graph.addEdge(origin, target));
				}
			}
			return out;
		}

		/**
		 * Returns the references the tokens in the range may hold: those of the variables read outside of calls in
		 * the range and the results of the outermost calls in the range.
		 */
		private Set<Integer> originsOfRange(int start, int end, NodeFacts nodeFacts, Map<Call, Set<Integer>> results,
				Map<String, Set<Integer>> state) {
			List<Call> nested = nodeFacts.calls.stream().filter(call -> start <= call.start() && call.end() <= end)
					.toList();
			Set<Integer> result = new HashSet<>();
			nodeFacts.readsAt.forEach((index, variable) -> {
				if (start <= index && index < end && nested.stream().noneMatch(call -> call.contains(index))) {
					result.addAll(current(state, variable, nodeFacts.tokens.get(index)));
				}
			});
			for (Call call : nested) {
				if (nested.stream().noneMatch(other -> other != call && other.start() <= call.start()
						&& call.end() <= other.end())) {
					result.addAll(results.getOrDefault(call, Set.of()));
				}
			}
			return result;
		}

		/**
		 * Returns the references the variable (named by the token) holds: those of the state, else (or also, where the
		 * state marks it so) the user input of a selection screen parameter or the field's input reference.
		 */
		private Set<Integer> current(Map<String, Set<Integer>> state, String variable, IToken token) {
			Set<Integer> references = state.get(variable);
			if (references != null && references.contains(IMPLICIT)) {
				Set<Integer> resolved = union(references, current(Map.of(), variable, token));
				resolved.remove(IMPLICIT);
				return resolved;
			}
			if (references != null) {
				return references;
			}
			if (userInputs.contains(variable)) {
				return Set.of(reference("S:input:" + variable, () -> new TaintGraphReference(EReferenceType.SOURCE,
						TaintAnalysisUtils.getReferenceNameForSourceOrSink(token, variable), location(List.of(token)),
						null)));
			}
			if (fields.contains(variable)) {
				return Set.of(fieldReference(variable));
			}
			return Set.of();
		}

		private int parameterReference(String name) {
			return reference("P:" + name,
					() -> new TaintGraphReference(EReferenceType.PARAMETER, name, info.getLocation(), null));
		}

		private int fieldReference(String name) {
			return reference("F:" + name,
					() -> new TaintGraphReference(EReferenceType.FIELD, name, info.getLocation(), null));
		}

		private int sourceReference(CallSite site, IToken token, TextRegionLocation location) {
			return reference("S:" + site.id(), () -> new TaintGraphReference(EReferenceType.SOURCE,
					TaintAnalysisUtils.getReferenceNameForSourceOrSink(token, site.callee()), location, null));
		}

		private int returnReference(CallSite site, String formal, EReturnParameterType type,
				TextRegionLocation location) {
			return reference("R:" + site.id() + ":" + type + ":" + formal,
					() -> new MethodCallReturnValueReference(site, formal, type, location));
		}

		/** Returns the index of the reference with the key, created on first use. */
		private int reference(String key, Supplier<TaintGraphReferenceBase> creator) {
			return referenceIndices.computeIfAbsent(key, unused -> graph.addReference(creator.get()));
		}
	}

	/** Returns the union of the sets. */
	private static Set<Integer> union(Set<Integer> first, Set<Integer> second) {
		Set<Integer> result = new LinkedHashSet<>(first);
		result.addAll(second);
		return result;
	}

	/**
	 * Merges the new state into the old one; returns null if this changes nothing. A variable missing from one of the
	 * states holds there the references it holds where it is not written, so the merged state marks it as
	 * {@link #IMPLICIT}.
	 */
	private static @Nullable Map<String, Set<Integer>> merge(@Nullable Map<String, Set<Integer>> old,
			Map<String, Set<Integer>> added) {
		if (old == null) {
			return new HashMap<>(added);
		}
		Map<String, Set<Integer>> result = null;
		for (Map.Entry<String, Set<Integer>> entry : added.entrySet()) {
			Set<Integer> oldReferences = old.getOrDefault(entry.getKey(), Set.of(IMPLICIT));
			if (!oldReferences.containsAll(entry.getValue())) {
				if (result == null) {
					result = new HashMap<>(old);
				}
				result.put(entry.getKey(), union(oldReferences, entry.getValue()));
			}
		}
		for (Map.Entry<String, Set<Integer>> entry : old.entrySet()) {
			if (!added.containsKey(entry.getKey()) && !entry.getValue().contains(IMPLICIT)) {
				if (result == null) {
					result = new HashMap<>(old);
				}
				result.put(entry.getKey(), union(entry.getValue(), Set.of(IMPLICIT)));
			}
		}
		return result;
	}

	/** Returns the location of the tokens. */
	private TextRegionLocation location(List<IToken> tokens) {
		return TaintAnalysisUtils.createLocationForTokens(tokens, element, transformer, lines);
	}

	/** The facts about the statement of a node that do not depend on the state. */
	private class NodeFacts {

		private final List<IToken> tokens;

		private final List<Call> calls;

		private final ReadWriteInfo info;

		private final Map<IToken, Integer> indexOf = new IdentityHashMap<>();

		/** The variables read, by token index. */
		private final Map<Integer, String> readsAt = new HashMap<>();

		private final List<AbapTaintPatterns.Sink> sinks;

		/** The references the bindings that pass values out of calls hold. */
		private final Map<Binding, Set<Integer>> outputs = new HashMap<>();

		private final TextRegionLocation location;

		private NodeFacts(ControlFlowNode node) {
			tokens = node.getTokens();
			calls = heuristic.parseCalls(tokens);
			info = node.getReadWriteInfo();
			for (int i = 0; i < tokens.size(); i++) {
				indexOf.put(tokens.get(i), i);
			}
			info.getAllReads().forEach(read -> readsAt.put(indexOf.get(read.token()), read.variable()));
			sinks = AbapTaintPatterns.findSinks(tokens, calls);
			location = location(tokens);
		}
	}
}
