/*
 * Serves a project's trigger graph as Graphviz dot text. It loads the raw trigger descriptions
 * from the project's trigger index and compiles them against the project and global storage
 * schemas. It can then cut them down to the triggers reachable from named triggers or stores, and
 * writes trigger nodes, delta edges and, on request, store nodes and trigger-to-store edges.
 * Slicing builds a trigger-to-trigger edge map from the stores each trigger writes and the delta
 * stores each trigger expects, then walks it from seed triggers. The forward flag only flips edge
 * direction, so one traversal gives both forward and backward slices.
 */
package org.solmerio.engine.service.index;

import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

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

import javax.annotation.Nonnull;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.system.trigger.debug.TriggerGraphService;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a graphviz representation of the trigger graph. Pass in a list of
 * node names that you interested in to slice the graph.
 */
@SuppressWarnings("javadoc")
@Path("api/projects/{project}/debug/trigger-graph-slice")
public class DebugTriggerGraphSliceService extends ApiBase {

	/** Parameter for including indices */
	@VisibleForTesting
	static final String INDEXES_PARAMETER = "indexes";

	/** Parameter for forward slices */
	@VisibleForTesting
	static final String FORWARD_SLICE_PARAMETER = "forward-slice";

	/** Parameter for slicing nodes */
	@VisibleForTesting
	static final String SLICE_NODES_PARAMETER = "slice-nodes";

	/** Returns the (optionally sliced) trigger graph in dot format. */
	@GET
	@Operation(summary = "Get visualization of the trigger graph", description = """
			Retrieves a visualization of the trigger graph. The service returns the graph in dot format (graph viz). To \
			render a picture from that, I recommend online tools (e.g., https://graph-fiddle.example/GraphvizFiddle/).

			If you specified a slice node, but get an empty graph, we could probably not match the given string to a \
			node. Download a complete graph and copy the name from there.""", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String generateGraph(
			// @formatter:off
			@Parameter(description = "If this parameter is 'true', then the read/written indexes are included in the graph.") @QueryParam(INDEXES_PARAMETER) boolean includeIndices,
			@Parameter(description = "Names of nodes in the graph that should be used to start slicing. This can be trigger names or index names. To slice by index, use the index name, not the " +
					"index-class name (e.g., check-phase-dependencies, not CheckPhaseResultDependencyIndex). All nodes that are not forward/backward reachable from these nodes are not displayed." +
					"Nodes are matched exact, so provide the exact names of triggers/indices that you want to be included." +
					"If the list is empty, the complete graph is returned.") @QueryParam(SLICE_NODES_PARAMETER) List<String> sliceNodes,
			@Parameter(description = "If true (forward slicing), only nodes influenced by the slice nodes are returned (i.e., nodes that are executed \"after\" the slice nodes). If false (backward " +
					"slicing), we return only nodes that influence one of the slice nodes.") @QueryParam(FORWARD_SLICE_PARAMETER) boolean forwardSlice)
			// @formatter:on
			throws StorageException {
		// Compilation failures become an HTTP 500 with the cause attached, while a
		// StorageException propagates as declared.
		try {
			return createTriggerGraph(includeIndices, sliceNodes, forwardSlice);
		} catch (TriggerCompilationException e) {
			throw new InternalServerErrorException("Failed to construct the trigger graph.", e);
		}
	}

	/**
	 * Create the trigger graph. Grabs the triggers as raw data from the index, compiles them, optionally
	 * limits them to a slice and constructs the graph
	 */
	private String createTriggerGraph(boolean includeIndices, List<String> sliceNodes, boolean forwardSlice)
			throws StorageException, TriggerCompilationException {
		List<TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		List<AnalysisTrigger> remainingTriggers = triggers;
		// With no slice names the full compiled list is kept in compile order, while a sliced
		// result comes back sorted by name.
		if (!sliceNodes.isEmpty()) {
			remainingTriggers = limitToSlice(triggers, sliceNodes, forwardSlice);
		}

		// The trigger nodes sit in a cluster subgraph labelled Triggers, which is closed before
		// any edge is written; the last appended brace closes the outer digraph, so any extra
		// output must go before it.
		StringBuilder builder = new StringBuilder("digraph {" + StringUtils.LINE_SEPARATOR);
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		TriggerGraphService.addTriggerNodes(remainingTriggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);

		addTriggerDeltaEdges(remainingTriggers, builder);

		if (includeIndices) {
			addTriggerGraphIndexes(remainingTriggers, builder);
			TriggerGraphService.addTriggerToIndexEdges(remainingTriggers, builder);
		}
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		return builder.toString();
	}

	/** Removes all nodes that are not in the slice. */
	private static List<AnalysisTrigger> limitToSlice(List<AnalysisTrigger> triggers, List<String> sliceNodeNames,
			boolean forwardSlice) {
		// Seeds are triggers whose name exactly matches a slice name, plus every writer of a named
		// store; a trigger writing two named stores is added twice, which computeSlice absorbs by
		// skipping visited triggers.
		List<AnalysisTrigger> spawnTriggers = new ArrayList<>(
				CollectionUtils.filter(triggers, trigger -> sliceNodeNames.contains(trigger.getName())));

		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				if (sliceNodeNames.contains(store)) {
					spawnTriggers.add(trigger);
				}
			}
		}
		// Forward slices also seed the readers of named stores, so for a store S written by A and
		// read by B, backward seeds only A while forward seeds A and B.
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
		// The edge map spans all compiled triggers, not only the seeds, so reachability can leave
		// the seed set.
		Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap = getEdgeMap(triggers, forwardSlice);

		Set<AnalysisTrigger> slice = computeSlice(spawnTriggers, edgeMap);
		// The slice is a HashSet, so sorting by name keeps the node order of the output stable
		// between calls.
		return CollectionUtils.sort(slice, Comparator.comparing(AnalysisTrigger::getName));
	}

	/** Computes the set of all reachable nodes, given the spawn nodes and the edge map. */
	@Nonnull
	private static Set<AnalysisTrigger> computeSlice(List<AnalysisTrigger> spawnTriggers,
			Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap) {
		// Worklist traversal where the visited check happens at pop time, so cycles and triggers
		// reached twice end the walk instead of looping; triggers with no outgoing edges
		// contribute the empty default set.
		Set<AnalysisTrigger> slice = new HashSet<>();
		Deque<AnalysisTrigger> workqueue = new ArrayDeque<>(spawnTriggers);
		while (!workqueue.isEmpty()) {
			AnalysisTrigger current = workqueue.pop();
			if (slice.contains(current)) {
				continue;
			}
			slice.add(current);
			workqueue.addAll(edgeMap.getOrDefault(current, Collections.emptySet()));
		}
		return slice;
	}

	/** Adds the index nodes. */
	private static void addTriggerGraphIndexes(List<AnalysisTrigger> remainingTriggers, StringBuilder builder) {
		// Every store a remaining trigger reads or writes becomes one node, even if only a single
		// trigger touches it.
		Set<String> stores = new HashSet<>();
		for (AnalysisTrigger trigger : remainingTriggers) {
			stores.addAll(CollectionUtils.unionSet(trigger.getWriteStores(),
					trigger.getReadBranchingLayerStores(), trigger.getReadOnlyStores(),
					trigger.getReadStores()));
		}
		// Sorting gives a stable node order, and the box shape sets stores apart from trigger
		// nodes.
		for (String indexName : CollectionUtils.sort(stores)) {
			builder.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\"];"
					+ StringUtils.LINE_SEPARATOR);
		}
	}

	/** Adds the edges that go preset/cached/last write -> trigger */
	private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// Key: An index. Values: The triggers that write that index.
		ListMap<String, String> writers = new ListMap<>();
		// Only writers in the given list are recorded, so edges from triggers outside the slice
		// never appear.
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		// For each store a trigger expects deltas from, one blue edge is drawn from every writer
		// of that store, labelled with the store; for example, if A writes S and B expects S, the
		// line "A"->"B"[color=blue, label="S"] is emitted.
		Set<String> triggerNamesInSlice = triggers.stream().map(AnalysisTrigger::getName).collect(Collectors.toSet());
		for (AnalysisTrigger trigger : triggers) {
			// now, draw all preset, cached and last write edges
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);
				// An expected store that no listed trigger writes yields no edge.
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}
				for (String writingTrigger : CollectionUtils.filter(writingTriggers,
						triggerNamesInSlice::contains)) {
					builder.append("\"" + writingTrigger + "\"->\"" + trigger.getName() + "\"" + "[color=blue, "
							+ "label=\"" + store + "\"];" + StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

	/**
	 * Creates an edge map given a set of triggers. Edges are directly with "read by" ordering (write-> read)
	 * by default. If forwards is false, the edges are reversed.
	 */
	private static Map<AnalysisTrigger, Set<AnalysisTrigger>> getEdgeMap(List<AnalysisTrigger> allTriggers,
			boolean forwards) {
		// Maps each store name to the triggers that write it, in list order, so each expected
		// delta store can be resolved to its writers.
		ListMap<String, AnalysisTrigger> writers = new ListMap<>();
		for (AnalysisTrigger trigger : allTriggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger);
			}
		}

		Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap = new HashMap<>();
		for (AnalysisTrigger trigger : allTriggers) {
			// now, draw all preset, cached and last write edges
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<AnalysisTrigger> writingTriggers = writers.getCollection(store);
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}
				for (AnalysisTrigger writingTrigger : writingTriggers) {
					// choose two triggers in ordering, depending on forwards
					AnalysisTrigger fromTrigger = forwards ? writingTrigger : trigger;
					AnalysisTrigger toTrigger = forwards ? trigger : writingTrigger;
					// The target set is created on first use, and being a set it collapses repeats
					// when one writer serves several delta stores of the same trigger.
					edgeMap.putIfAbsent(fromTrigger, new HashSet<>());
					edgeMap.get(fromTrigger).add(toTrigger);
				}
			}
		}
		return edgeMap;
	}
}
