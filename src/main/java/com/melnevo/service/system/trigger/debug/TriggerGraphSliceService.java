/*
 * Produces a DOT trigger graph in the style of TriggerGraphService, restricted to the triggers
 * reachable from named triggers or indexes. createTriggerGraph compiles the project's triggers and
 * narrows them through limitToSlice when slice nodes are given. It then reuses
 * TriggerGraphService's node and index-edge helpers alongside its own delta-edge and index-node
 * writers. limitToSlice gathers seed triggers, builds a direction-dependent delta edge map with
 * getEdgeMap and walks it in computeSlice. Index nodes come only from the stores of the triggers
 * that remain.
 */
package com.melnevo.service.system.trigger.debug;

import static org.solmerio.lib.commons.collections.CollectionUtils.filter;
import static org.solmerio.lib.commons.collections.CollectionUtils.isNullOrEmpty;
import static org.solmerio.lib.commons.collections.CollectionUtils.sort;
import static org.solmerio.lib.commons.string.StringUtils.LINE_SEPARATOR;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import com.melnevo.service.base.ApiBase;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Compared to {@link TriggerGraphService}, this generates a slice of the trigger graph given some seeds.
 */
@Path("api/projects/{project}/triggers/debug/graph/slice")
public class TriggerGraphSliceService extends ApiBase {

    /**
     * The query parameter names are package-visible constants so tests can use the same strings
     * the annotations bind.
     */
    @VisibleForTesting
    static final String INCLUDE_INDICES_PARAMETER = "include-indexes";

    @VisibleForTesting
    static final String FORWARD_SLICE_PARAMETER = "forward-slice";

    @VisibleForTesting
    static final String SLICE_NODES_PARAMETER = "slice-nodes";

    /**
     * A trigger compilation failure becomes HTTP 500, while storage exceptions propagate. Under
     * JAX-RS an absent slice-nodes parameter binds as an empty list, giving the unsliced graph,
     * and absent booleans default to false, meaning no indexes and a backward slice.
     */
    @GET
    @Operation(summary = "Get visualization of the trigger graph", description = """
            Retrieves a visualization of the trigger graph. The service returns the graph \
            in dot format (graph viz). To render a picture from that, I recommend online tools (e.g., \
            https://graphviz-fiddle.example/GraphvizFiddle/).

            If you specified a slice node, but get an empty graph, we could probably not match the given \
            string to a node. Download a complete graph and copy the name from there.""", tags = {"Debugging"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public String generateGraph(
            @Parameter(description = "If this parameter is 'true', then the read/written indexes are included in the graph.")
            @QueryParam(INCLUDE_INDICES_PARAMETER) boolean includeIndexes,
            @Parameter(description = """
                    Names of nodes in the graph that should be used to start slicing. This can be \
                    trigger names or index names. To slice by index, use the index name, not the index-class \
                    name (e.g., check-phase-dependencies, not CheckPhaseResultDependencyIndex). \
                    All nodes that are not forward/backward reachable from these nodes are not displayed.\
                    Nodes are matched exact, so provide the exact names of triggers/indexes that you want to be \
                    included.\
                    If the list is empty, the complete graph is returned.""")
            @QueryParam(SLICE_NODES_PARAMETER) List<String> sliceNodes,
            @Parameter(description = """
                    If true (forward slicing), only nodes influenced by the slice nodes are returned (i.e., \
                    nodes that are executed "after" the slice nodes). \
                    If false (backward slicing), we return only nodes that influence one of the slice nodes.""")
            @QueryParam(FORWARD_SLICE_PARAMETER) boolean forwardSlice
    ) throws StorageException {
        try {
            return createTriggerGraph(includeIndexes, sliceNodes, forwardSlice);
        } catch (TriggerCompilationException e) {
            throw new InternalServerErrorException("Failed to construct the trigger graph.", e);
        }
    }

    private String createTriggerGraph(
            boolean includeIndices, List<String> sliceNodes, boolean forwardSlice
    ) throws StorageException, TriggerCompilationException {
        List<TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
        List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
                getGlobalStorageSystem().getSchema()).compile(rawTriggers);

        var remainingTriggers = triggers;
        // With names that match nothing, the slice is empty and the output holds only an empty
        // Triggers cluster.
        if (!sliceNodes.isEmpty()) {
            remainingTriggers = limitToSlice(triggers, sliceNodes, forwardSlice);
        }

        var builder = new StringBuilder("digraph {" + StringUtils.LINE_SEPARATOR);
        builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
        TriggerGraphService.addTriggerNodes(remainingTriggers, builder);
        builder.append("}" + StringUtils.LINE_SEPARATOR);
        addTriggerDeltaEdges(remainingTriggers, builder);

        if (includeIndices) {
            // Unlike TriggerGraphService, index boxes come from the stores that the remaining
            // triggers touch, not from the whole schema.
            addTriggerGraphIndexes(remainingTriggers, builder);
            TriggerGraphService.addTriggerToIndexEdges(remainingTriggers, builder);
        }
        builder.append("}" + StringUtils.LINE_SEPARATOR);

        return builder.toString();
    }

    /**
     * Matching uses exact string equality through contains. A trigger can be added as a seed
     * several times, for example once per named store it writes, and computeSlice ignores the
     * repeats. The result is sorted by trigger name.
     */
    static List<AnalysisTrigger> limitToSlice(
            List<AnalysisTrigger> triggers, List<String> sliceNodeNames, boolean forwardSlice
    ) {
        // Create seeds for which the slice will be generated. We include all triggers that are listed in
        // sliceNodeNames.
        var spawnTriggers = new ArrayList<>(
                CollectionUtils.filter(triggers, trigger -> sliceNodeNames.contains(trigger.getId().getName()))
        );
        // If sliceNodeNames includes an index, we also include the triggers that write that index. If
        // forwardSlice is false, this should already result in a full backward slice.
        for (var trigger : triggers) {
            for (var store : trigger.getWriteStores()) {
                if (sliceNodeNames.contains(store)) {
                    spawnTriggers.add(trigger);
                }
            }
        }

        // If we want a forward slice, we also need to include triggers that read one of the indices
        // in sliceNodeNames.
        if (forwardSlice) {
            for (var trigger : triggers) {
                // Any of the three read sets counts, and unionSet lets a store listed in several
                // of them be tested only once per trigger.
                for (var store : CollectionUtils.unionSet(trigger.getReadBranchingLayerStores(),
                        trigger.getReadOnlyStores(), trigger.getReadStores())) {
                    if (sliceNodeNames.contains(store)) {
                        spawnTriggers.add(trigger);
                    }
                }
            }
        }

        // Now we compute the nodes of the slice.
        var edgeMap = getEdgeMap(triggers, forwardSlice);
        // Edge direction follows the slice: forward runs from writer to delta reader, backward
        // from reader to writer. Example: A writes s, B expects the delta of s, C expects the
        // delta of B's store t. Forward from A reaches {A, B, C}, backward from C reaches {C, B,
        // A}, and forward from C gives only {C}.
        var slice = computeSlice(spawnTriggers, edgeMap);

        // Indexes are not sliced, only triggers.

        return CollectionUtils.sort(slice,
                Comparator.comparing(AnalysisTrigger::getId, Comparator.comparing(TriggerId::getName)));
    }

    /**
     * pop takes from the head and addAll appends at the tail, so the walk is breadth-first. The
     * visited check makes it end even on cycles. Seeds always belong to the slice, and no seeds
     * give an empty set.
     */
    private static @NonNull Set<AnalysisTrigger> computeSlice(
            List<AnalysisTrigger> spawnTriggers, Map<AnalysisTrigger, Set<AnalysisTrigger>> edgeMap
    ) {
        Set<AnalysisTrigger> slice = new HashSet<>();
        var workqueue = new ArrayDeque<>(spawnTriggers);
        while (!workqueue.isEmpty()) {
            var current = workqueue.pop();
            if (slice.contains(current)) {
                continue;
            }
            slice.add(current);
            // Triggers without outgoing edges have no map entry, hence the empty default.
            var next = edgeMap.getOrDefault(current, Collections.emptySet());
            workqueue.addAll(next);
        }
        return slice;
    }

    /**
     * Gathers written, branching-layer, read-only and read stores across the remaining triggers.
     * The set drops duplicates and the sort fixes the box order. Labels carry only the name
     * because no schema lookup is made.
     */
    private static void addTriggerGraphIndexes(List<AnalysisTrigger> remainingTriggers, StringBuilder builder) {
        var stores = new HashSet<String>();
        for (var trigger : remainingTriggers) {
            stores.addAll(
                    CollectionUtils.unionSet(trigger.getWriteStores(), trigger.getReadBranchingLayerStores(),
                            trigger.getReadOnlyStores(), trigger.getReadStores()));
        }
        for (var indexName : sort(stores)) {
            builder.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\"];" +
                    StringUtils.LINE_SEPARATOR);
        }
    }

    /**
     * Adds edges from trigger to trigger based on delta reads. The IDs of the given triggers are collected into a
     * set so that only edges between triggers in the slice are added.
     */
    private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
        // prepare lookup table from indexes to triggers writing them.
        ListMap<String, TriggerId<?>> writers = new ListMap<>();
        for (AnalysisTrigger trigger : triggers) {
            for (String store : trigger.getWriteStores()) {
                writers.add(store, trigger.getId());
            }
        }

        // add edges for all triggers that read indexes
        var triggerIdsInSlice = triggers.stream().map(AnalysisTrigger::getId).collect(Collectors.toSet());
        for (AnalysisTrigger trigger : triggers) {
            for (String store : trigger.getExpectedDeltaStoreNames()) {
                List<TriggerId<?>> writingTriggers = writers.getCollection(store);
                if (isNullOrEmpty(writingTriggers)) {
                    continue;
                }
                // Writers come out in the order they were added to the lookup, which follows the
                // triggers list; unlike TriggerGraphService they are not sorted here.
                for (TriggerId<?> writingTrigger : filter(writingTriggers, triggerIdsInSlice::contains)) {
                    builder.append("\"" + writingTrigger + "\"->\"" + trigger.getId() +
                            "\"[color=blue, label=\"" + store + "\"];" + LINE_SEPARATOR);
                }
            }
        }
    }

    /**
     * Returns the edges between triggers based on delta reads of stores written by other triggers.
     * {@code forwards} determines whether edges point from the writing trigger to the reading trigger or the
     * other way round.
     */
    private static Map<AnalysisTrigger, Set<AnalysisTrigger>> getEdgeMap(
            List<AnalysisTrigger> allTriggers, boolean forwards) {
        // This is the same store-to-writer lookup as in addTriggerDeltaEdges, but it holds the
        // trigger objects, because the edge map is keyed by them.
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
                if (isNullOrEmpty(writingTriggers)) {
                    continue;
                }
                for (AnalysisTrigger writingTrigger : writingTriggers) {
                    // Only the orientation depends on forwards. Each edge set is a HashSet, so B
                    // delta-reading both s and u from A still yields one A-to-B edge.
                    AnalysisTrigger fromTrigger = forwards ? writingTrigger : trigger;
                    AnalysisTrigger toTrigger = forwards ? trigger : writingTrigger;
                    edgeMap.putIfAbsent(fromTrigger, new HashSet<>());
                    edgeMap.get(fromTrigger).add(toTrigger);
                }
            }
        }
        // The map is built over all compiled triggers, not just the seeds, so the walk can reach
        // any trigger linked through delta reads.
        return edgeMap;
    }
}
