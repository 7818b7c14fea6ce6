/*
 * For each ABAP file added or changed in the content delta, builds the taint graphs of its
 * procedures and collects them by method identifier. For every path of the delta, deleted files
 * included, stored graphs whose identifiers were not produced again are dropped from the graph
 * index and the barrier index. A graph is stored, with its hash in the barrier index, only if it
 * differs from the stored one, so the barrier gets entries only for real changes.
 */
package com.melnevo.index.dataflow.taintpropagation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dataflow.taintpropagation.methodindex.AbapMethodExtractor;
import com.melnevo.index.dataflow.taintpropagation.methodindex.AbapMethodExtractor.ExtractedMethod;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphGenerator;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.sap.SapNamespaceIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Generates the taint graphs of the procedures of changed ABAP files and stores them in the
 * {@link MethodTaintGraphIndex}. Procedures whose graph changed (or vanished) are marked in the
 * {@link MethodTaintGraphBarrierIndex}, which starts the {@link TaintAnalysisRunner}.
 */
public class MethodTaintGraphGenerationAnalysisRunner extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphIndex methodTaintGraphIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodTaintGraphBarrierIndex methodTaintGraphBarrierIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapNamespaceIndex sapNamespaceIndex;

	/** The names of the enabled taint analysis options that concern the generation of graphs. */
	@StepParameter(value = "taint-analysis-options", optional = true)
	private List<String> options = new ArrayList<>();

	/** The SAP-owned namespaces if calls to the SAP library are ignored, else null. */
	private @Nullable Set<String> sapNamespaces;

	@Override
	public void execute() throws StorageException {
		// Without this option sapNamespaces stays null; it must be set before generateGraphs,
		// since each generator receives it.
		if (options.contains("IGNORE_CALLS_TO_SAP_LIBRARY")) {
			sapNamespaces = sapNamespaceIndex.getAllSapOwnedNamespaces();
		}
		// All keys, deleted ones included, so that the graphs of deleted files are removed below;
		// only added or changed keys feed the generation.
		Set<String> paths = new LinkedHashSet<>(contentDelta.getAllKeysAsStrings());
		// Keyed by method identifier; a later graph with the same identifier replaces an earlier
		// one.
		Map<String, MethodTaintGraph> graphs = new HashMap<>();
		for (TokenElementInfo element : contentIndex
				.getTokenElementsByUniformPath(contentDelta.getAddedOrChangedKeysAsStrings()).values()) {
			// Files in other languages produce no graphs, so any stored graphs under their paths
			// count as removed below.
			if (element.getLanguage() == ELanguage.ABAP) {
				generateGraphs(element, graphs);
			}
		}

		List<String> removed = new ArrayList<>();
		for (String path : paths) {
			// Identifiers start with the path and the delimiter; one not generated in this run,
			// because the file or procedure is gone or its generation aborted or failed, is
			// removed.
			for (String identifier : methodTaintGraphIndex
					.getKeysStartingWith(path + TaintAnalysisUtils.METHOD_IDENTIFIER_DELIMITER)) {
				if (!graphs.containsKey(identifier)) {
					removed.add(identifier);
				}
			}
		}
		methodTaintGraphIndex.removeValues(removed);
		// Both indexes drop the same identifiers, so the barrier keeps no entry for a graph that
		// is gone.
		methodTaintGraphBarrierIndex.removeValues(removed);

		PairList<String, MethodTaintGraph> changedGraphs = new PairList<>();
		PairList<String, Integer> barrierEntries = new PairList<>();
		for (Map.Entry<String, MethodTaintGraph> entry : graphs.entrySet()) {
			// A procedure without a stored graph counts as changed; unchanged graphs are neither
			// rewritten nor marked.
			if (!entry.getValue().equals(methodTaintGraphIndex.getValue(entry.getKey()))) {
				changedGraphs.add(entry.getKey(), entry.getValue());
				barrierEntries.add(entry.getKey(), entry.getValue().hashCode());
			}
		}
		methodTaintGraphIndex.setValues(changedGraphs);
		methodTaintGraphBarrierIndex.setValues(barrierEntries);
	}

	/** Generates the graphs of the procedures of the file. */
	private void generateGraphs(TokenElementInfo element, Map<String, MethodTaintGraph> graphs) {
		try {
			// One generator per file, shared by all of its procedures.
			MethodTaintGraphGenerator generator = new MethodTaintGraphGenerator(element, options, sapNamespaces);
			for (ExtractedMethod method : AbapMethodExtractor.extract(element)) {
				MethodTaintGraph graph = generator.generate(method);
				if (graph == null) {
					// The graph is left out of the map, so execute removes any stored graph of
					// this procedure.
					LOGGER.warn("Taint graph generation for {} aborted.", method.info().getIdentifier());
				} else {
					graphs.put(graph.getMethodIdentifier(), graph);
				}
			}
		} catch (SolmeRioException e) {
			// Graphs generated before the exception stay in the map; the file's remaining
			// procedures get none, so execute removes their stored graphs.
			LOGGER.error("Could not generate the taint graphs of {}", element.getUniformPath(), e);
		}
	}
}
