/*
 * Returns the project's trigger graph as a flat list of JSON nodes. Triggers are read from the
 * trigger index, compiled against the project and global schemas, and can be cut down to a slice
 * around given node names before the graph is built. Two two-dimensional maps record which
 * triggers write each store and which stores each trigger reads, each entry tagged with a
 * dependency kind. These maps give every trigger node its parents and, when indexes are included,
 * every index node its writing triggers. When indexes are left out, a trigger's parents are the
 * triggers that write its expected delta stores.
 */
package com.melnevo.service.system.trigger.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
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
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service that returns the trigger implementation graph as JSON.
 */
@Path("api/projects/{project}/triggers/debug/graph-json")
public class TriggerGraphJsonService extends ApiBase {

	/**
	 * Returns a JSON description of the trigger graph, i.e. an adjacency list defining the edges of the graph.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get trigger graph as JSON",
			description = "Returns a plain text GraphViz DOT description of the trigger graph.",
			tags = "Administration"
	)
	public TriggerGraphNode[] getTriggerGraphAsJson(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.")
			@QueryParam("include-indexes") boolean includeIndexes,
			@Parameter(description = "Names of nodes in the graph that should be used to start slicing. " +
					"This can be trigger names or index names. To slice by index, use the index name, " +
					"not the index-class name (e.g., check-phase-dependencies, not CheckPhaseResultDependencyIndex). " +
					"All nodes that are not forward/backward reachable from these nodes are not displayed." +
					"Nodes are matched exact, so provide the exact names of triggers/indexes that you want to be included." +
					"If the list is empty, the complete graph is returned.")
			@QueryParam("slice-nodes") List<String> sliceNodes,
			@Parameter(description = "If true (forward slicing), only nodes influenced by the slice nodes are returned " +
					"(i.e., nodes that are executed \"after\" the slice nodes). If false (backward slicing), we return " +
					"only nodes that influence one of the slice nodes.")
			@QueryParam("forward-slice") boolean forwardSlice
	) throws TriggerCompilationException, StorageException {
		return createTriggerGraph(includeIndexes, loadTriggers(sliceNodes, forwardSlice));
	}

	private List<AnalysisTrigger> loadTriggers(List<String> sliceNodes, boolean forwardSlice) throws StorageException, TriggerCompilationException {
		// Slicing runs on compiled triggers, because the compiled form carries the store sets that
		// the graph is built from.
		List<TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);
		// An empty slice-nodes list keeps the complete graph.
		if (!sliceNodes.isEmpty()) {
			triggers = TriggerGraphSliceService.limitToSlice(triggers, sliceNodes, forwardSlice);
		}
		return triggers;
	}

	private TriggerGraphNode[] createTriggerGraph(boolean includeIndexes, List<AnalysisTrigger> triggers)
			throws StorageException {
		// Writers are recorded even without indexes, because they are needed both for the parents
		// of index nodes and for linking delta readers straight to the triggers that write their
		// stores.
		TwoDimHashMap<String, TriggerId<?>, EDependencyType> storeNameToWritingTriggers = new TwoDimHashMap<>();
		TwoDimHashMap<TriggerId<?>, String, EDependencyType> triggerToReadingStoreDependencies = new TwoDimHashMap<>();
		for (AnalysisTrigger trigger : triggers) {
			for (String storeName : trigger.getWriteStores()) {
				storeNameToWritingTriggers.putValue(storeName, trigger.getId(), EDependencyType.WRITE);
			}
			if (!includeIndexes) {
				// Read indexes are irrelevant when indexes are not included.
				continue;
			}
			// Each read category is stored under the trigger with its own kind: READ,
			// BRANCHING_LAYER or DELTA.
			for (String storeName : CollectionUtils.sort(trigger.getReadOnlyStores())) {
				triggerToReadingStoreDependencies.putValue(trigger.getId(), storeName, EDependencyType.READ);
			}
			for (String storeName : CollectionUtils.sort(trigger.getReadBranchingLayerStores())) {
				triggerToReadingStoreDependencies.putValue(trigger.getId(), storeName, EDependencyType.BRANCHING_LAYER);
			}
			for (String storeName : CollectionUtils.sort(trigger.getExpectedDeltaStoreNames())) {
				triggerToReadingStoreDependencies.putValue(trigger.getId(), storeName, EDependencyType.DELTA);
			}
		}

		// Trigger nodes come first in the result and index nodes are appended after them.
		List<TriggerGraphNode> nodes = new ArrayList<>();
		addTriggerNodes(triggers, storeNameToWritingTriggers, nodes, triggerToReadingStoreDependencies, includeIndexes);

		if (includeIndexes) {
			addTriggerGraphIndexes(nodes, storeNameToWritingTriggers, triggerToReadingStoreDependencies);
		}

		return nodes.toArray(new TriggerGraphNode[0]);
	}

	/**
	 * Adds a node for each schema index that some trigger reads or writes. A store that is missing
	 * from the project schema gets no node, and a schema entry that no trigger uses is skipped.
	 */
	private void addTriggerGraphIndexes(List<TriggerGraphNode> nodes, TwoDimHashMap<String, TriggerId<?>, EDependencyType> storeNameToWritingTriggers, TwoDimHashMap<TriggerId<?>, String, EDependencyType> triggerToReadingStoreDependencies) throws StorageException {
		Set<String> allStores = new HashSet<>();
		for (TriggerId<?> trigger : triggerToReadingStoreDependencies.getFirstKeys()) {
			allStores.addAll(triggerToReadingStoreDependencies.getSecondKeys(trigger));
		}
		allStores.addAll(storeNameToWritingTriggers.getFirstKeys());

		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String indexName : schema.getEntryNames()) {
			if (!allStores.contains(indexName)) {
				continue;
			}

			SchemaEntry schemaEntry = schema.getEntry(indexName);

			// An index that is only read has no writers, so its parent map is empty.
			Map<TriggerId<?>, EDependencyType> writers = CollectionUtils.emptyIfNull(
					storeNameToWritingTriggers.getSecondMap(indexName),
					CollectionUtils::emptyMap);

			// An index's parents are its writing triggers, keyed by trigger name and tagged WRITE;
			// the edges from an index to the triggers that read it appear as parents on those
			// trigger nodes.
			nodes.add(new TriggerGraphNode(indexName,
					schemaEntry.getIndexClass(),
					EGraphNodeType.INDEX,
					CollectionUtils.map(writers, TriggerId::getName, Function.identity()),
					new HashMap<>()));
		}
	}

	/**
	 * Adds one node per trigger, naming its analysis step class, with parents and attributes
	 * worked out per trigger.
	 */
	private static void addTriggerNodes(List<AnalysisTrigger> triggers, TwoDimHashMap<String, TriggerId<?>, EDependencyType> writers, List<TriggerGraphNode> nodes, TwoDimHashMap<TriggerId<?>, String, EDependencyType> usedIndexes, boolean includeIndexes) {
		if (triggers.isEmpty()) {
			return;
		}

		// Sorts the given list in place, by execution phase first and then by trigger name, so the
		// trigger nodes come out in that order.
		triggers.sort(
				Comparator.comparing(AnalysisTrigger::getExecutionPhase)
						.thenComparing(AnalysisTrigger::getId, Comparator.comparing(TriggerId::getName)));

		for (AnalysisTrigger trigger : triggers) {
			Map<String, String> attributes = getAttributes(trigger);

			Map<String, EDependencyType> parents = getParentDependencies(writers, usedIndexes, includeIndexes, trigger);

			nodes.add(new TriggerGraphNode(trigger.getId().getName(),
					trigger.getAnalysisStepInitializer().getFullAnalysisStepClassName(),
					EGraphNodeType.TRIGGER,
					parents,
					attributes));
		}
	}

	/**
	 * With indexes, the parents are the names of the stores the trigger reads, with their kinds.
	 * Without indexes, the reader map is empty, so the parents are the writers of the trigger's
	 * expected delta stores. For example, if C expects a delta store written by A and B, C gets
	 * {A: DELTA, B: DELTA}. A writer of several such stores appears only once.
	 */
	private static Map<String, EDependencyType> getParentDependencies(TwoDimHashMap<String, TriggerId<?>, EDependencyType> writers, TwoDimHashMap<TriggerId<?>, String, EDependencyType> usedIndexes, boolean includeIndexes, AnalysisTrigger trigger) {
		var parents = new HashMap<String, EDependencyType>();
		var indexesForTrigger = usedIndexes.getSecondMap(trigger.getId());
		if (indexesForTrigger != null) {
			parents.putAll(indexesForTrigger);
		}
		if (!includeIndexes) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				for (TriggerId<?> writingTrigger : CollectionUtils.sort(writers.getSecondKeys(store), Comparator.comparing(TriggerId::getName))) {
					parents.put(writingTrigger.getName(), EDependencyType.DELTA);
				}
			}
		}
		return parents;
	}

	/**
	 * Always holds the execution phase and the lower-cased concurrency; a formatted period is
	 * added only for periodic triggers.
	 */
	private static Map<String, String> getAttributes(AnalysisTrigger trigger) {
		var attributes = new HashMap<String, String>();
		attributes.put("Execution Phase", trigger.getExecutionPhase().name());
		attributes.put("Concurrency", trigger.getConcurrency().name().toLowerCase());
		if (trigger.isPeriodic()) {
			attributes.put("Periodic", DurationFormat.format(trigger.getPeriod()));
		}
		return attributes;
	}

	/**
	 * WRITE appears only in the parents of index nodes, while READ, BRANCHING_LAYER and DELTA
	 * appear in the parents of trigger nodes.
	 */
	@ExportToTypeScript
	enum EDependencyType {
		READ,
		WRITE,
		BRANCHING_LAYER,
		DELTA
	}

	/**
	 * Tells whether a node's id is a trigger name or an index name.
	 */
	@ExportToTypeScript
	enum EGraphNodeType {
		TRIGGER,
		INDEX
	}

	/**
	 * Models a node in the graph. A node is either a trigger or an index and can have multiple parents.
	 *
	 * @param id            The name of the trigger or index.
	 * @param type          Whether the node is a trigger or an index.
	 * @param parentIds     The node ids of all parents.
	 * @param attributes    Additional attributes describing the node.
	 * @param fullClassName Fully-qualified name of the class. For triggers: analysis step. For indexes: index class.
	 */
	public record TriggerGraphNode(
			@JsonProperty String id,
			@JsonProperty String fullClassName,
			@JsonProperty EGraphNodeType type,
			@JsonProperty Map<String, EDependencyType> parentIds,
			@JsonProperty Map<String, String> attributes) {
	}
}
