/*
 * Serves a project's trigger dependency graph as Graphviz DOT text, optionally cut down to the
 * triggers reachable from named triggers or stores. The request handler loads the raw trigger
 * definitions from the project's trigger index and compiles them with the project and global
 * schemas. If slice nodes are given, limitToSlice picks start triggers, builds a forward or
 * backward edge map and walks it to collect the slice. The remaining triggers are then drawn as a
 * trigger cluster with blue delta edges, plus store boxes and trigger-to-store edges when
 * requested.
 */
package org.solmerio.engine.service.index;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Allows producing a slice of the trigger graph. */
@Path("api/projects/{project}/debug/triggers/graph/slice")
public class TriggerGraphSliceService extends ApiBase {

	/** Name of the query parameter for including the read/written indexes. */
	@VisibleForTesting
	static final String INCLUDE_INDICES_PARAMETER = "include-indexes";

	/** Name of the query parameter for choosing forward or backward slicing. */
	@VisibleForTesting
	static final String FORWARD_SLICE_PARAMETER = "forward-slice";

	/** Name of the query parameter for the nodes to start slicing from. */
	@VisibleForTesting
	static final String SLICE_NODES_PARAMETER = "slice-nodes";

	/**
	 * @see #createTriggerGraph(boolean, List, boolean)
	 */
	@GET
	@Operation(summary = "Get visualization of the trigger graph", description =
			"Retrieves a visualization of the trigger graph. " +
					"The service returns the graph in dot format (graph viz). " +
					"To render a picture from that, I recommend online tools (e.g., https://graph-viewer.example/GraphvizFiddle/).\n\n" +
					"If you specified a slice node, but get an empty graph, we could probably not match the given string to a node. " +
					"Download a complete graph and copy the name from there.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String generateGraph(
			@Parameter(description = "If this parameter is 'true', then the read/written indexes are included in the graph.")
			@QueryParam(INCLUDE_INDICES_PARAMETER)
			boolean includeIndexes,
			@Parameter(description = "Names of nodes in the graph that should be used to start slicing. This can be trigger names or index names. " +
					"To slice by index, use the index name, not the index-class name (e.g., check-phase-dependencies, not CheckPhaseResultDependencyIndex). " +
					"All nodes that are not forward/backward reachable from these nodes are not displayed." +
					"Nodes are matched exact, so provide the exact names of triggers/indexes that you want to be included." +
					"If the list is empty, the complete graph is returned.")
			@QueryParam(SLICE_NODES_PARAMETER)
			List<String> sliceNodes,
			@Parameter(description = "If true (forward slicing), only nodes influenced by the slice nodes are returned (i.e., nodes that are executed \"after\" the slice nodes). " +
					"If false (backward slicing), we return only nodes that influence one of the slice nodes.")
			@QueryParam(FORWARD_SLICE_PARAMETER)
			boolean forwardSlice)
			throws StorageException {
		try {
			return createTriggerGraph(includeIndexes, sliceNodes, forwardSlice);
		} catch (TriggerCompilationException e) {
			// A trigger that fails to compile becomes an HTTP 500, while StorageException from
			// loading passes through unchanged.
			throw new InternalServerErrorException("Failed to construct the trigger graph.", e);
		}
	}

	/**
	 * Creates a graph dot representation of the triggers.
	 */
	private String createTriggerGraph(
			boolean includeIndices,
			List<String> sliceNodes,
			boolean forwardSlice) throws StorageException, TriggerCompilationException {
		PairList<String, String> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		// Compilation resolves the raw name/definition pairs against both the project and global
		// schemas to get read, write and expected-delta store sets.
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		List<AnalysisTrigger> remainingTriggers = triggers;
		// An empty slice list keeps every trigger, in compile order, so the complete graph is
		// returned.
		if (!sliceNodes.isEmpty()) {
			remainingTriggers = limitToSlice(triggers, sliceNodes, forwardSlice);
		}

		StringBuilder builder = new StringBuilder("digraph {" + StringUtils.LINE_SEPARATOR);
		// Trigger nodes go inside a Graphviz cluster subgraph, which must be closed before edges
		// and store nodes are appended outside it.
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		TriggerGraphService.addTriggerNodes(remainingTriggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		// Delta edges are drawn only among the remaining triggers, so a slice never points at a
		// trigger outside it.
		addTriggerDeltaEdges(remainingTriggers, builder);

		if (includeIndices) {
			// Store boxes must be declared before the trigger-to-store edges that refer to them.
			addTriggerGraphIndexes(remainingTriggers, builder);
			TriggerGraphService.addTriggerToIndexEdges(remainingTriggers, builder);
		}

		// Closes the outer digraph opened at the start of the builder.
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		return builder.toString();
	}

	/**
	 * Limits the given list of triggers to a slice.
	 * @param sliceNodeNames names of the triggers/indexes from which the slice is computed
	 * @param forwardSlice if true, a forward slice is returned, otherwise a backward slice
	 */
	/* package */ static List<AnalysisTrigger> limitToSlice(List<AnalysisTrigger> triggers, List<String> sliceNodeNames,
			boolean forwardSlice) {
		// Start triggers are those whose own name is listed; a trigger may be added more than once
		// here, which computeSlice tolerates by skipping visited triggers.
		List<AnalysisTrigger> spawnTriggers = new ArrayList<>(
				CollectionUtils.filter(triggers, trigger -> sliceNodeNames.contains(trigger.getName())));
		for (AnalysisTrigger trigger : triggers) {
			// A listed store name also seeds the slice with every trigger that writes that store,
			// in both directions.
			for (String store : trigger.getWriteStores()) {
				if (sliceNodeNames.contains(store)) {
					spawnTriggers.add(trigger);
				}
			}
		}
		// Only forward slices also seed from triggers that read a listed store, through any of the
		// three read sets, because readers come after the store.
		if (forwardSlice) {
			for (AnalysisTrigger trigger : triggers) {
				for (String store : CollectionUtils.unionSet(trigger.getReadBranchingLayerStores(),
						trigger.getReadOnlyStores(), trigger.getReadStores())) {
					if (sliceNodeNames.contains(store)) {
						spawnTriggers.add(trigger);
					}
				}
			}
		}


		// Edges are built over all triggers, not just the seeds, so the walk can reach any trigger
		// connected through delta dependencies.
		Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap = getEdgeMap(triggers, forwardSlice);
		Set<AnalysisTrigger> slice = computeSlice(spawnTriggers, edgeMap);

		// Sorting by name gives a stable order for the DOT output, since the slice comes back as
		// an unordered HashSet.
		return CollectionUtils.sort(slice, Comparator.comparing(AnalysisTrigger::getName));
	}

	/**
	 * Returns all triggers reachable from the spawn triggers via the edge map.
	 */
	private static @NonNull Set<AnalysisTrigger> computeSlice(List<AnalysisTrigger> spawnTriggers,
			Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap) {
		Set<AnalysisTrigger> slice = new HashSet<>();
		// pop takes from the front and addAll appends at the back, so the walk is breadth-first;
		// the order does not affect the resulting set.
		Deque<AnalysisTrigger> workqueue = new ArrayDeque<>(spawnTriggers);
		while (!workqueue.isEmpty()) {
			AnalysisTrigger current = workqueue.pop();
			// Skipping triggers already in the slice keeps cycles in the graph from looping
			// forever and absorbs duplicate seeds.
			if (slice.contains(current)) {
				continue;
			}
			slice.add(current);
			// Triggers with no outgoing edges in the map contribute nothing further.
			workqueue.addAll(edgeMap.getOrDefault(current, Collections.emptySet()));
		}
		return slice;
	}

	/**
	 * Adds all indexes referenced by the given triggers to the trigger graph.
	 */
	private static void addTriggerGraphIndexes(List<AnalysisTrigger> remainingTriggers,
			StringBuilder buf) {
		Set<String> stores = new HashSet<>();
		for (AnalysisTrigger trigger : remainingTriggers) {
			// Every store a remaining trigger writes or reads in any way becomes one box, and the
			// set removes duplicates shared by several triggers.
			stores.addAll(
					CollectionUtils.unionSet(trigger.getWriteStores(), trigger.getReadBranchingLayerStores(),
							trigger.getReadOnlyStores(), trigger.getReadStores()));

		}

		// Sorted store names keep the DOT text identical across calls for the same triggers.
		for (String indexName : CollectionUtils.sort(stores)) {
			buf.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\"];" + StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Adds edges for all trigger dependencies via delta execution
	 */
	private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder buf) {
		// Maps each store name to the names of all triggers that write it, so a reader's expected
		// delta stores can be resolved to their writers.
		ListMap<String, String> writers = new ListMap<>();
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		// Writers are filtered against this name set because the writer map is built from the
		// given list only, yet the check keeps edges confined to triggers present in it.
		Set<String> triggerNamesInSlice = triggers.stream().map(AnalysisTrigger::getName).collect(Collectors.toSet());
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);
				// Stores that nobody in the list writes yield no edge.
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}

				for (String writingTrigger : CollectionUtils.filter(writingTriggers, triggerNamesInSlice::contains)) {
					// Each edge runs from writer to reader in blue, labelled with the store
					// carrying the delta; e.g., A writes "x" and B expects a delta on "x" gives
					// "A"->"B" labelled x.
					buf.append("\"" + writingTrigger + "\"->\"" + trigger.getName() + "\"[color=blue, label=\"" + store
							+ "\"];"
							+ StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

	/**
	 * Returns an edge map for either forward or backward slicing.
	 * @param forwards if forwards is {@code true}, we return for each trigger all following nodes in the graph,
	 * if forwards is {@code false}, we return for each trigger all nodes preceding the trigger.
	 */
	private static Map<AnalysisTrigger, Set<AnalysisTrigger>> getEdgeMap(List<AnalysisTrigger> allTriggers, boolean forwards) {
		// map from indexes to writing triggers
		ListMap<String, AnalysisTrigger> writers = new ListMap<>();
		for (AnalysisTrigger trigger : allTriggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger);
			}
		}

		Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap = new HashMap<>();
		for (AnalysisTrigger trigger : allTriggers) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<AnalysisTrigger> writingTriggers = writers.getCollection(store);
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}

				for (AnalysisTrigger writingTrigger : writingTriggers) {
					// Forward edges point from writer to the trigger expecting its delta, backward
					// edges the reverse; with A writing "x" and B expecting "x", forward gives A
					// to B and backward gives B to A, so walking from B backward reaches A.
					AnalysisTrigger fromTrigger = forwards ? writingTrigger : trigger;
					AnalysisTrigger toTrigger = forwards ? trigger : writingTrigger;

					// putIfAbsent creates the target set once per source trigger, so repeated
					// stores or writers only add to the existing set.
					edgeMap.putIfAbsent(fromTrigger, new HashSet<>());
					edgeMap.get(fromTrigger).add(toTrigger);
				}
			}
		}
		return edgeMap;
	}


}
