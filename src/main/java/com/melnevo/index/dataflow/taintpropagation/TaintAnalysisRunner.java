package com.melnevo.index.dataflow.taintpropagation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.ECallKind;
import com.melnevo.index.dataflow.taintpropagation.TaintPropagator.ResolvedCallee;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodInfo;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.CallSite;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph.PathStep;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph.TaintFlow;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

/**
 * Finds the flows of user input into sinks. Runs after the taint graphs of changed procedures were generated (see
 * {@link MethodTaintGraphBarrierIndex}): recomputes the summaries ({@link EnrichedMethodTaintGraph}) of the changed
 * procedures and of all that (transitively) call them, and the findings of their files. A finding lies at the
 * statement of the analyzed procedure where the user input enters the sink (or the call leading to it); its
 * statement path shows the flow from the source.
 */
public class TaintAnalysisRunner extends ChangeProcessorAnalysisStep {

	/** The partition of the findings. */
	public static final String FINDINGS_PARTITION = "taint-analysis";

	/** The category of the findings. */
	private static final String FINDINGS_CATEGORY = "Dataflow";

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(MethodTaintGraphBarrierIndex.class)
	private KeyDelta barrierDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodIndex methodIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodCallIndex methodCallIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodTaintGraphIndex methodTaintGraphIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private EnrichedMethodTaintGraphIndex enrichedMethodTaintGraphIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** Patterns of sanitizer names, each optionally preceded by a sink type and a colon. */
	@StepParameter(value = "sanitizer-patterns", optional = true)
	private List<String> sanitizerPatterns = new ArrayList<>();

	/** How often a propagation may pass the same statement. */
	@StepParameter(value = "path-limit", optional = true)
	private int pathLimit = 5;

	/** The sanitizer patterns with the sink types they sanitize for. */
	private final Map<Pattern, Set<ETaintSinkType>> sanitizers = new LinkedHashMap<>();

	/** The procedures whose summaries are recomputed. */
	private final Set<String> affected = new LinkedHashSet<>();

	/** The summaries by method identifier (null for procedures without graph). */
	private final Map<String, @Nullable EnrichedMethodTaintGraph> summaries = new HashMap<>();

	/** The procedures whose summaries are being computed (for recursion). */
	private final Set<String> inProgress = new HashSet<>();

	private final Map<String, List<MethodInfo>> methodsBySimpleName = new HashMap<>();

	@Override
	public void execute() throws StorageException {
		List<String> changed = barrierDelta.getAllKeysAsStrings();
		if (changed.isEmpty()) {
			return;
		}
		parseSanitizers();
		collectAffected(changed);

		PairList<String, EnrichedMethodTaintGraph> newSummaries = new PairList<>();
		List<String> removedSummaries = new ArrayList<>();
		Set<String> paths = new LinkedHashSet<>();
		for (String identifier : affected) {
			EnrichedMethodTaintGraph summary = getSummary(identifier);
			if (summary == null) {
				removedSummaries.add(identifier);
			} else {
				newSummaries.add(identifier, summary);
			}
			paths.add(TaintAnalysisUtils.getUniformPathFromMethodIdentifier(identifier));
		}
		enrichedMethodTaintGraphIndex.removeValues(removedSummaries);
		enrichedMethodTaintGraphIndex.setValues(newSummaries);

		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		List<String> pathsWithoutMethods = new ArrayList<>();
		for (String path : paths) {
			List<String> identifiers = methodTaintGraphIndex
					.getKeysStartingWith(path + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER);
			if (identifiers.isEmpty()) {
				pathsWithoutMethods.add(path);
			} else {
				findings.add(path, computeFindings(path, identifiers));
			}
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
		findingsIndex.removeFindings(FINDINGS_PARTITION, pathsWithoutMethods);
	}

	/** Parses the sanitizer patterns ("SINK_TYPE: pattern" or "pattern"), matched case-insensitively. */
	private void parseSanitizers() {
		for (String entry : sanitizerPatterns) {
			String pattern = entry.strip();
			Set<ETaintSinkType> types = EnumSet.allOf(ETaintSinkType.class);
			int colon = pattern.indexOf(':');
			if (colon > 0) {
				try {
					types = EnumSet.of(ETaintSinkType.valueOf(pattern.substring(0, colon).strip()
							.toUpperCase(Locale.ROOT)));
					pattern = pattern.substring(colon + 1).strip();
				} catch (IllegalArgumentException e) {
					// no sink type: the colon is part of the pattern
				}
			}
			if (pattern.isEmpty()) {
				continue;
			}
			Pattern compiled;
			try {
				compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				compiled = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
			}
			sanitizers.computeIfAbsent(compiled, unused -> EnumSet.noneOf(ETaintSinkType.class)).addAll(types);
		}
	}

	/** Returns the sink types the callee sanitizes for. */
	private Set<ETaintSinkType> getSanitizedTypes(String callee) {
		Set<ETaintSinkType> result = EnumSet.noneOf(ETaintSinkType.class);
		sanitizers.forEach((pattern, types) -> {
			if (pattern.matcher(callee).matches()) {
				result.addAll(types);
			}
		});
		return result;
	}

	/** Collects the changed procedures and (transitively) their callers. */
	private void collectAffected(List<String> changed) throws StorageException {
		Deque<String> queue = new ArrayDeque<>(changed);
		while (!queue.isEmpty()) {
			String identifier = queue.poll();
			if (affected.add(identifier)) {
				queue.addAll(methodCallIndex.getCallers(MethodInfo.getSimpleName(identifier)));
			}
		}
	}

	/** Returns the summary of the procedure: stored, if it is not affected, else computed. */
	private @Nullable EnrichedMethodTaintGraph getSummary(String identifier) throws StorageException {
		if (summaries.containsKey(identifier)) {
			return summaries.get(identifier);
		}
		if (!affected.contains(identifier)) {
			EnrichedMethodTaintGraph stored = enrichedMethodTaintGraphIndex.getValue(identifier);
			if (stored != null) {
				summaries.put(identifier, stored);
				return stored;
			}
		}
		if (!inProgress.add(identifier)) {
			return null;
		}
		EnrichedMethodTaintGraph summary = null;
		TaintPropagator propagator = createPropagator(identifier);
		if (propagator != null) {
			summary = propagator.summarize();
		}
		inProgress.remove(identifier);
		summaries.put(identifier, summary);
		return summary;
	}

	/** Creates the propagator of the procedure, null if it has no graph. */
	private @Nullable TaintPropagator createPropagator(String identifier) throws StorageException {
		MethodTaintGraph graph = methodTaintGraphIndex.getValue(identifier);
		if (graph == null) {
			return null;
		}
		MethodInfo caller = methodIndex.getValue(identifier);
		return new TaintPropagator(graph, site -> resolve(site, caller), this::getSanitizedTypes,
				pathLimit);
	}

	/**
	 * Resolves the procedures a call may call, by name and kind: forms of the same file (unless called in another
	 * program), methods of the same class for unqualified calls, of the named class for static calls and of any class
	 * for calls on objects. Returns null for calls of the SAP library that are ignored.
	 */
	private @Nullable List<ResolvedCallee> resolve(CallSite site, @Nullable MethodInfo caller)
			throws StorageException {
		if (site.dynamic()) {
			return List.of();
		}
		if (site.sapLibrary()) {
			return null;
		}
		List<MethodInfo> candidates = methodsBySimpleName.get(site.callee());
		if (candidates == null) {
			candidates = methodIndex.getMethodsBySimpleName(site.callee());
			methodsBySimpleName.put(site.callee(), candidates);
		}
		List<ResolvedCallee> result = new ArrayList<>();
		for (MethodInfo candidate : candidates) {
			if (candidate.getKind() != site.kind() || !matchesQualifier(site, candidate, caller)) {
				continue;
			}
			EnrichedMethodTaintGraph summary = getSummary(candidate.getIdentifier());
			if (summary != null) {
				result.add(new ResolvedCallee(candidate, summary));
			}
		}
		return result;
	}

	private static boolean matchesQualifier(CallSite site, MethodInfo candidate, @Nullable MethodInfo caller) {
		String qualifier = site.qualifier();
		if (qualifier == null || site.kind() == ECallKind.FUNCTION) {
			return true;
		}
		if (site.kind() == ECallKind.FORM) {
			return !qualifier.isEmpty() || caller != null && caller.getUniformPath().equals(candidate.getUniformPath());
		}
		if (qualifier.isEmpty()) {
			return caller != null && caller.getClassName() != null
					&& caller.getClassName().equals(candidate.getClassName());
		}
		return qualifier.equals(candidate.getClassName());
	}

	/** Computes the findings of the procedures of the file. */
	private ArrayList<IndexFinding> computeFindings(String path, List<String> identifiers) throws StorageException {
		Map<String, List<TaintFlow>> fieldTaints = new HashMap<>();
		for (String identifier : identifiers) {
			EnrichedMethodTaintGraph summary = getSummary(identifier);
			if (summary == null) {
				continue;
			}
			for (TaintFlow flow : summary.getSourceFlows()) {
				String fieldPrefix = EnrichedMethodTaintGraph.fieldKey("");
				if (flow.target().startsWith(fieldPrefix)) {
					fieldTaints.computeIfAbsent(flow.target().substring(fieldPrefix.length()),
							unused -> new ArrayList<>()).add(flow);
				}
			}
		}
		Map<String, IndexFinding> findings = new LinkedHashMap<>();
		for (String identifier : identifiers) {
			TaintPropagator propagator = createPropagator(identifier);
			if (propagator == null) {
				continue;
			}
			List<TaintFlow> flows = propagator.findSinkFlows(fieldTaints);
			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				LOGGER.info("Taint analysis of {}: summary {}, flows into sinks {}", identifier,
						getSummary(identifier), flows);
			}
			for (TaintFlow flow : flows) {
				IndexFinding finding = createFinding(path, flow);
				findings.putIfAbsent(finding.getGroupName() + finding.getMessage() + finding.getLocation(), finding);
			}
		}
		return new ArrayList<>(findings.values());
	}

	/**
	 * Creates the finding of a flow into a sink, located at the last statement of the flow in the file, with the flow
	 * as statement path.
	 */
	private static IndexFinding createFinding(String path, TaintFlow flow) {
		List<StatementPathElement> statementPath = new ArrayList<>();
		TextRegionLocation location = flow.path().getFirst().location();
		for (int i = 0; i < flow.path().size(); i++) {
			PathStep step = flow.path().get(i);
			statementPath.add(new StatementPathElement(i == 0 ? List.of() : List.of(i - 1), step.location(),
					step.description()));
			if (path.equals(step.location().getUniformPath())) {
				location = step.location();
			}
		}
		ETaintSinkType sinkType = flow.sinkType();
		String sinks = String.join(", ", TaintAnalysisUtils.getSinks(statementPath).stream()
				.map(StatementPathElement::getDescription).toList());
		String message = String.format("%s: user input from %s flows into a critical statement (%s).",
				sinkType.getFindingGroupName(), flow.sourceName(), sinks);
		IndexFinding finding = new IndexFinding(sinkType.getFindingGroupName(), FINDINGS_CATEGORY, message, location);
		finding.setStatementPath(statementPath);
		return finding;
	}
}
