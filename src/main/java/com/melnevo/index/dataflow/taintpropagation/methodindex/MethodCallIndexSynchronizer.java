/*
 * Records, for each procedure in the added or changed ABAP files of the content delta, the simple
 * names of the procedures it calls statically, and writes them to the MethodCallIndex. Each
 * procedure's control-flow graph is walked and its statements are parsed for calls; dynamic calls
 * are dropped. setCalls receives every key of the delta together with the collected pairs.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.Call;
import com.melnevo.index.dataflow.taintpropagation.methodindex.AbapMethodExtractor.ExtractedMethod;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Keeps the {@link MethodCallIndex} in step with the ABAP files of the content index: stores, for each procedure,
 * the simple names of the procedures it calls (statically).
 */
public class MethodCallIndexSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodCallIndex methodCallIndex;

	@Override
	public void execute() throws StorageException {
		// One heuristic instance, built with an empty list, parses the calls of every file in this
		// run.
		AbapDataFlowHeuristic heuristic = new AbapDataFlowHeuristic(List.of());
		PairList<String, String> calls = new PairList<>();
		// Only added or changed paths are looked up, so removed files add no calls.
		for (TokenElementInfo element : contentIndex
				.getTokenElementsByUniformPath(contentDelta.getAddedOrChangedKeysAsStrings()).values()) {
			if (element.getLanguage() != ELanguage.ABAP) {
				continue;
			}
			try {
				// The nodes of each extracted procedure's graph are visited depth-first, and the
				// tokens of each node are parsed for calls.
				for (ExtractedMethod method : AbapMethodExtractor.extract(element)) {
					for (ControlFlowNode node : method.graph().listDepthFirst()) {
						for (Call call : heuristic.parseCalls(node.getTokens())) {
							// A dynamic call has no fixed callee name, so it is not recorded.
							if (!call.dynamic()) {
								// One pair is added per static call, keyed by the caller's
								// identifier. The callee is reduced to its simple name, e.g.
								// zif_a~run becomes run.
								calls.add(method.info().getIdentifier(), MethodInfo.getSimpleName(call.callee()));
							}
						}
					}
				}
			} catch (SolmeRioException e) {
				// A file that fails extraction is logged and skipped, so none of its calls are
				// recorded; the other files still go in.
				LOGGER.error("Could not extract the calls of {}", element.getUniformPath(), e);
			}
		}
		// The keys of all changed files are passed, including those that were not read above.
		methodCallIndex.setCalls(contentDelta.getAllKeysAsStrings(), calls);
	}
}
