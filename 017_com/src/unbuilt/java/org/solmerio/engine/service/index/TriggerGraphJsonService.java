/*
 * Builds a JSON-serializable trigger graph for a project: it loads and compiles the raw triggers,
 * optionally narrows them to a slice, and returns one node per trigger plus, on request, one node
 * per index. Dependencies are gathered first into two two-level maps, one from written store to
 * writing triggers and one from trigger to the stores it reads. Those maps become each node's
 * parent map. With indexes included, triggers point to the indexes they read and indexes point to
 * their writers; without them, triggers point directly to the triggers that write the stores whose
 * deltas they expect.
 */
package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service that returns the trigger graph as JSON object.
 *
 */
@Path("api/projects/{project}/debug/triggers/graph-json")
public class TriggerGraphJsonService extends ApiBase {

	/**
	 * Export the trigger graph as JSON object.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as JSON", description = "Returns a plain text GraphViz DOT description of the trigger graph", tags = {
			"Administration" })
	public TriggerGraphNode[] getTriggerGraphDot(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean includeIndexes,
			@Parameter(description = "Names of nodes in the graph that should be used to start slicing. This can be trigger names or index names. To slice by index, use the index name, not the index-class name (e.g., "
					+ "check-phase-dependencies, not CheckPhaseResultDependencyIndex). "
					+ "All nodes that are not forward/backward reachable from these nodes are not displayed." + "Nodes are matched exact, so provide the exact names of triggers/indexes that you want to be included."
					+ "If the list is empty, the complete graph is returned.") @QueryParam("slice-nodes") List<String> sliceNodes,
			@Parameter(description = "If true (forward slicing), only nodes influenced by the slice nodes are returned (i.e., nodes that are executed \"after\" the slice nodes)."
					+ " If false (backward slicing), we return only nodes that influence one of the slice nodes.") @QueryParam("forward-slice") boolean forwardSlice)
			throws TriggerCompilationException, StorageException {
		return createTriggerGraph(includeIndexes, sliceNodes, forwardSlice);
	}

	/** Creates the nodes of the trigger graph */
	private TriggerGraphNode[] createTriggerGraph(boolean includeIndexes, List<String> sliceNodes, boolean forwardSlice)
			throws StorageException, TriggerCompilationException {
		List<TriggerGraphNode> nodes = new ArrayList<>();
		// Raw trigger definitions come from the project's trigger index and are compiled against
		// both the project and the global schema; compilation and storage failures propagate to
		// the REST caller.
		PairList<String, String> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(), getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		// An empty slice list keeps every trigger; otherwise the sliced list replaces the full one
		// before any dependency is collected, so nodes and parents only refer to triggers inside
		// the slice.
		if (!sliceNodes.isEmpty()) {
			triggers = TriggerGraphSliceService.limitToSlice(triggers, sliceNodes, forwardSlice);
		}
		// Keyed store name, then trigger name, always with WRITE. It is filled even without
		// indexes, because the delta parents of triggers are derived from it in that case.
		TwoDimHashMap<String, String, EDependencyType> storeNameToWritingTriggerNames = new TwoDimHashMap<>();
		// Keyed trigger name, then store name; it stays empty unless indexes are requested, which
		// later leaves trigger parents empty of store entries.
		TwoDimHashMap<String, String, EDependencyType> triggerToReadingStoreDependencies = new TwoDimHashMap<>();
		for (AnalysisTrigger trigger : triggers) {
			for (String storeName : trigger.getWriteStores()) {
				storeNameToWritingTriggerNames.putValue(storeName, trigger.getName(), EDependencyType.WRITE);
			}
			if (includeIndexes) {
				// Stores are sorted so that insertion into the maps is deterministic.
				for (String storeName : CollectionUtils.sort(trigger.getReadOnlyStores())) {
					triggerToReadingStoreDependencies.putValue(trigger.getName(), storeName, EDependencyType.READ);
				}
				for (String storeName : CollectionUtils.sort(trigger.getReadBranchingLayerStores())) {
					triggerToReadingStoreDependencies.putValue(trigger.getName(), storeName, EDependencyType.BRANCHING_LAYER);
				}
				for (String storeName : CollectionUtils.sort(trigger.getExpectedDeltaStoreNames())) {
					triggerToReadingStoreDependencies.putValue(trigger.getName(), storeName, EDependencyType.DELTA);
				}
			}
		}

		// Trigger nodes are added before index nodes, so the returned array lists all triggers
		// first.
		addTriggerNodes(triggers, storeNameToWritingTriggerNames, nodes, triggerToReadingStoreDependencies, includeIndexes);
		if (includeIndexes) {
			addTriggerGraphIndexes(nodes, storeNameToWritingTriggerNames, triggerToReadingStoreDependencies);
		}

		return nodes.toArray(new TriggerGraphNode[0]);
	}

	/** Adds nodes for the indexes that are read or written by the triggers */
	private void addTriggerGraphIndexes(List<TriggerGraphNode> nodes, TwoDimHashMap<String, String, EDependencyType> storeNameToWritingTriggerNames,
			TwoDimHashMap<String, String, EDependencyType> triggerToReadingStoreDependencies) {
		// Collects the union of every store that any remaining trigger reads or writes.
		Set<String> allStores = new HashSet<>();
		for (String trigger : triggerToReadingStoreDependencies.getFirstKeys()) {
			allStores.addAll(triggerToReadingStoreDependencies.getSecondKeys(trigger));
		}
		allStores.addAll(storeNameToWritingTriggerNames.getFirstKeys());

		IndexSchema schema = getProjectStorageSystem().getSchema();
		// Only names in the project schema are considered, so a store that is missing from that
		// schema gets no node; node order follows the schema's entry order.
		for (String indexName : schema.getEntryNames()) {
			if (!allStores.contains(indexName)) {
				continue;
			}
			SchemaEntry schemaEntry = schema.getEntry(indexName);
			// An index node's parents are the triggers that write it, all tagged WRITE, and its
			// attribute map is always empty.
			nodes.add(new TriggerGraphNode(indexName, schemaEntry.getIndexClass(), EGraphNodeType.INDEX, storeNameToWritingTriggerNames.getSecondMap(indexName), new HashMap<>()));
		}
	}

	/** Adds the trigger nodes together with their dependencies */
	private static void addTriggerNodes(List<AnalysisTrigger> triggers, TwoDimHashMap<String, String, EDependencyType> writers, List<TriggerGraphNode> nodes,
			TwoDimHashMap<String, String, EDependencyType> usedIndexes, boolean includeIndexes) {
		// This also guards the get(0) below; an empty list adds no nodes.
		if (triggers.isEmpty()) {
			return;
		}
		// sort triggers by execution order and then name to ensure deterministic result
		triggers.sort(Comparator.comparing(AnalysisTrigger::getExecutionOrderIndex).thenComparing(AnalysisTrigger::getName));

		int currentExecutionOrder = triggers.get(0).getExecutionOrderIndex();

		for (AnalysisTrigger trigger : triggers) {
			// Because the list is sorted ascending, this simply tracks the execution order of the
			// current trigger, e.g. orders 0, 2, 2 give 0, 2, 2.
			if (trigger.getExecutionOrderIndex() > currentExecutionOrder) {
				currentExecutionOrder = trigger.getExecutionOrderIndex();
			}

			HashMap<String, String> attributes = new HashMap<>();
			attributes.put("Execution Order", String.valueOf(currentExecutionOrder));
			attributes.put("Concurrency", trigger.getConcurrency().name().toLowerCase());
			if (trigger.isPeriodic()) {
				attributes.put("Periodic (seconds)", String.valueOf(trigger.getPeriodSeconds(Integer.MAX_VALUE)));
			}

			Map<String, EDependencyType> parents = new HashMap<>();
			// This holds the stores the trigger reads, with their dependency type; it is null or
			// absent when indexes are excluded or the trigger reads nothing.
			UnmodifiableMap<String, EDependencyType> indexesForTrigger = usedIndexes.getSecondMap(trigger.getName());
			if (indexesForTrigger != null) {
				parents.putAll(indexesForTrigger);
			}
			// Without index nodes, a trigger R that expects deltas of store s gets every writer W
			// of s as a DELTA parent; for example, W writes s and R listens to s, so R's parents
			// contain W→DELTA.
			if (!includeIndexes) {
				for (String store : trigger.getExpectedDeltaStoreNames()) {
					for (String writingTrigger : CollectionUtils.sort(writers.getSecondKeys(store))) {
						parents.put(writingTrigger, EDependencyType.DELTA);
					}
				}
			}

			// A trigger node uses the trigger name as its id and the analysis step class as its
			// class name.
			nodes.add(new TriggerGraphNode(trigger.getName(), trigger.getAnalysisStepInitializer().getFullAnalysisStepClassName(), EGraphNodeType.TRIGGER, parents, attributes));
		}
	}

	/** A single trigger graph node with dependencies to other nodes. */
	public static final class TriggerGraphNode {

		/**
		 * The fields are private and have no getters, so the annotations are what make Jackson
		 * serialize them.
		 */
		@JsonProperty
		private final String id;
		@JsonProperty
		private final String fullClassName;
		@JsonProperty
		private final EGraphNodeType type;
		@JsonProperty
		private final Map<String, EDependencyType> parentIds;
		@JsonProperty
		private final Map<String, String> attributes;

		/**
		 * The maps are kept by reference, not copied.
		 */
		public TriggerGraphNode(String id, String fullClassName, EGraphNodeType type, Map<String, EDependencyType> parentIds, Map<String, String> attributes) {
			this.id = id;
			this.fullClassName = fullClassName;
			this.type = type;
			this.parentIds = parentIds;
			this.attributes = attributes;
		}
	}

	@ExportToTypeScript
	static enum EGraphNodeType {
		TRIGGER, INDEX;
	}

	@ExportToTypeScript
	static enum EDependencyType {
		/**
		 * WRITE marks parent links from an index to its writers, while READ, BRANCHING_LAYER and
		 * DELTA mark a trigger's links to the stores it consumes or to the delta writers.
		 */
		READ, WRITE, BRANCHING_LAYER, DELTA;
	}

}
