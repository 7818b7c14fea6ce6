/*
 * Builds control-flow graphs per file for Bullseye coverage import while bounding how many stay in
 * memory. The first request for a path constructs the graphs, stores a small permanent summary for
 * that path and hands the graphs back directly. Later requests return a handle that carries no
 * graphs and loads them only on getGraphs, first from a weight-bounded cache and otherwise by
 * rebuilding them, with the rebuilt method names checked against the stored summary before they
 * are cached. Graphs returned by the first request enter the cache only once they have been
 * rebuilt.
 */
package com.melnevo.index.report.coverage.bullseye;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Responsible for lazy construction of CFGs and for removal of CFG contents from memory. */
class BullseyeCfgProvider {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The configured megabyte limit is clamped to zero when it is negative and then converted to
	 * bytes; for example, a value of 256 gives 268,435,456 bytes.
	 */
	private static final long MAX_CACHED_GRAPHS_BYTES = Math.max(0,
			Objects.requireNonNull(MelnevoSystemProperties.BULLSEYE_MAX_CACHED_CFG_MEGABYTES.getValue()))
			* 1024L * 1024L;
	/** Rough estimate of the memory held by a single CFG node. */
	private static final int ESTIMATED_BYTES_PER_CFG_NODE = 900;
	/**
	 * Summaries are never evicted, so one entry remains for every path that has ever been
	 * requested.
	 */
	private final Map<String, FileSummary> summariesByUniformPath = new HashMap<>();
	/**
	 * Weighted by estimated bytes; entries may be evicted at any time, and evicted graphs are
	 * rebuilt on demand.
	 */
	private final Cache<String, List<ControlFlowGraph>> graphsByUniformPath;

	/** Lightweight per-file summary of the constructed CFGs. */
	record FileSummary(boolean needsFallback, List<GraphSummary> graphSummaries) {

		/**
		 * A fallback is flagged only when entities exist but no graph was produced; unsupported
		 * languages yield empty entities, so they do not set the flag.
		 */
		static FileSummary of(CfgConstructorResult cfgConstructorResult) {
			boolean needsFallback = cfgConstructorResult.getGraphs().isEmpty()
					&& !cfgConstructorResult.getEntities().isEmpty();
			// The root entities are copied into an immutable list, so the summary does not change
			// if the graph's own list changes later.
			List<GraphSummary> graphSummaries = cfgConstructorResult.getGraphs().stream()
					.map(graph -> new GraphSummary(graph.getMethodName(), List.copyOf(graph.getEntities())))
					.toList();
			return new FileSummary(needsFallback, graphSummaries);
		}

		/**
		 * Compares only the ordered list of method names, so order and duplicates count, while
		 * entities are not compared.
		 */
		boolean matches(List<ControlFlowGraph> controlFlowGraphs) {
			return controlFlowGraphs.stream().map(ControlFlowGraph::getMethodName).toList()
					.equals(graphSummaries.stream().map(GraphSummary::methodName).toList());
		}
	}

	record GraphSummary(String methodName, List<ShallowEntity> rootEntities) {
	}

	/** Provides lazy loading of the CFG. */
	class FileGraphs {
		private final String uniformPath;
		private final TokenElementInfo fileElement;
		private final FileSummary summary;
		/**
		 * Null until loaded; once set, it holds a strong reference that later cache eviction
		 * cannot drop for this handle.
		 */
		private @Nullable List<ControlFlowGraph> graphs;

		private FileGraphs(String uniformPath, TokenElementInfo fileElement, FileSummary summary,
						   @Nullable List<ControlFlowGraph> graphs) {
			this.uniformPath = uniformPath;
			this.fileElement = fileElement;
			this.summary = summary;
			this.graphs = graphs;
		}

		FileSummary getSummary() {
			return summary;
		}

		/**
		 * The first call loads or rebuilds the graphs and may throw; later calls return the same
		 * list.
		 */
		List<ControlFlowGraph> getGraphs() throws SolmeRioException {
			if (graphs == null) {
				graphs = getOrCreateGraphs(uniformPath, fileElement, summary);
			}
			return graphs;
		}

		@Nullable
		List<ControlFlowGraph> getLoadedGraphs() {
			return graphs;
		}

	}

	BullseyeCfgProvider() {
		this(MAX_CACHED_GRAPHS_BYTES);
	}

	@VisibleForTesting
	BullseyeCfgProvider(long maxCachedGraphsBytes) {
		// The weigher estimates bytes from node counts, and the direct executor runs eviction
		// maintenance on the calling thread.
		this.graphsByUniformPath = Caffeine.newBuilder()
				.maximumWeight(maxCachedGraphsBytes)
				.weigher((String uniformPath, List<ControlFlowGraph> cfgGraphs) -> estimateBytes(cfgGraphs))
				.executor(Runnable::run)
				.build();
	}

	/**
	 * Only the first call for a path builds the graphs eagerly; on later calls the element passed
	 * in here is what a rebuild will use.
	 */
	FileGraphs getControlFlowGraphs(String uniformPath, TokenElementInfo fileElement) throws SolmeRioException {
		FileSummary summary = summariesByUniformPath.get(uniformPath);
		if (summary != null) {
			return new FileGraphs(uniformPath, fileElement, summary, null);
		}

		CfgConstructorResult cfgConstructorResult = constructCfgs(fileElement);
		summary = FileSummary.of(cfgConstructorResult);
		summariesByUniformPath.put(uniformPath, summary);
		// The warning is logged once per path, because the summary short-circuits every later
		// call.
		if (summary.needsFallback()) {
			LOGGER.warn("No CFG for path '{}'. Falling back to old coverage heuristic.", uniformPath);
		}

		return new FileGraphs(uniformPath, fileElement, summary, cfgConstructorResult.getGraphs());
	}

	@VisibleForTesting
	@Nullable
	FileSummary getSummary(String uniformPath) {
		return summariesByUniformPath.get(uniformPath);
	}

	@VisibleForTesting
	@Nullable
	List<ControlFlowGraph> getCachedGraphs(String uniformPath) {
		return graphsByUniformPath.getIfPresent(uniformPath);
	}

	@VisibleForTesting
	void putGraphs(String uniformPath, List<ControlFlowGraph> graphs) {
		graphsByUniformPath.put(uniformPath, graphs);
	}

	/**
	 * On a cache miss the graphs are rebuilt, and a mismatch with the summary throws before
	 * anything is cached.
	 */
	private List<ControlFlowGraph> getOrCreateGraphs(String uniformPath, TokenElementInfo fileElement, FileSummary expectedSummary)
			throws SolmeRioException {
		List<ControlFlowGraph> graphs = getCachedGraphs(uniformPath);
		if (graphs == null) {
			graphs = constructCfgs(fileElement).getGraphs();
			if (!expectedSummary.matches(graphs)) {
				throw new SolmeRioException("Rebuilt CFGs for '" + uniformPath + "' differ from their summary.");
			}
			putGraphs(uniformPath, graphs);
		}
		return graphs;
	}

	private static CfgConstructorResult constructCfgs(TokenElementInfo fileElement) throws SolmeRioException {
		try {
			// Languages without parser or data flow support yield no graphs
			if (!ShallowParserFactory.supportsLanguage(fileElement.getLanguage())
					|| !DataFlowHeuristicFactory.supportsLanguage(fileElement.getLanguage())) {
				return new CfgConstructorResult(List.of(), List.of());
			}

			List<ShallowEntity> entities = fileElement.getShallowEntitiesWithPreprocessorTokens();
			List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(fileElement.getLanguage(),
					fileElement.getUniformPath(), entities, true);
			return new CfgConstructorResult(entities, graphs);
		} catch (SolmeRioException exception) {
			// The original error is logged and then wrapped with the file's path for the caller.
			LOGGER.error(exception.toString(), exception);
			throw new SolmeRioException("Could not construct CFG for bullseye report parsing for element: "
					+ fileElement.getUniformPath(), exception);
		}
	}

	/**
	 * Each node counts 900 bytes, and the product is capped at Integer.MAX_VALUE because the
	 * weigher must return an int; for example, graphs of 100, 200 and 700 nodes give 1,000 × 900 =
	 * 900,000.
	 */
	static int estimateBytes(List<ControlFlowGraph> graphs) {
		long nodeCount = graphs.stream()
				.mapToLong(graph -> graph.listDepthFirstIncludingLambdas().size())
				.sum();
		return (int) Math.min(Integer.MAX_VALUE, nodeCount * ESTIMATED_BYTES_PER_CFG_NODE);
	}

}
