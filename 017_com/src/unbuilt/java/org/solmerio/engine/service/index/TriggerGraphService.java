/*
 * Renders the project's compiled trigger graph as Graphviz DOT text, or as a PNG produced by
 * running Graphviz on that text. The DOT output nests one cluster per execution order inside an
 * outer "Triggers" cluster. Blue edges, labelled with the store name, run from the writers of a
 * store to each trigger that expects deltas of that store. When indexes are requested, it also
 * emits a box for every schema index, along with read edges (index to trigger) and write edges
 * (trigger to index). The trigger list is sorted in place by the node step before any edge step
 * runs.
 */
package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that returns the trigger graph as Graphviz dot or PNG.
 *
 */
@Path("api/projects/{project}/debug/triggers/graph")
public class TriggerGraphService extends ApiBase {

	/**
	 * Export the trigger graph as Graphviz dot.
	 */
	@GET
	@Path("dot")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as dot", description = "Returns a plain text GraphViz DOT description of the trigger graph", tags = {
			"Debugging" })
	public String getTriggerGraphDot(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean includeIndexes)
			throws TriggerCompilationException, StorageException {
		return createTriggerGraph(includeIndexes);
	}

	/**
	 * Export the trigger graph as PNG.
	 */
	@GET
	@Path("image")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as image", description = "Returns a rendered image of the trigger graph. GraphViz must be installed on the server.", tags = {
			"Debugging" })
	public Response getTriggerGraphImage(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean indexes)
			throws TriggerCompilationException, StorageException {
		// The image is rendered from the same DOT text that the dot endpoint returns.
		String triggerGraph = createTriggerGraph(indexes);

		try {
			// If Graphviz cannot run or the PNG cannot be encoded, the error is turned into an
			// HTTP 500 that carries the cause's message.
			BufferedImage image = new GraphvizGenerator().generateImage(triggerGraph);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The PNG file extension is used as the ImageIO format name.
			ImageIO.write(image, EGraphvizOutputFormat.PNG.getFileExtension(), output);
			output.close();
			byte[] entity = output.toByteArray();
			return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.IMAGE_PNG_TYPE, "graph.png");
		} catch (GraphvizException | IOException e) {
			throw new InternalServerErrorException("Could not create image. " + "Most likely, GraphViz is not installed on the server. " + "You can also get the plain DOT graph by omitting the image parameter. "
					+ "Error message: " + e.getMessage(), e);
		}
	}

	/** Creates a GraphViz DOT description of the trigger graph */
	private String createTriggerGraph(boolean includeIndexes) throws StorageException, TriggerCompilationException {
		StringBuilder builder = new StringBuilder();
		builder.append("digraph {" + StringUtils.LINE_SEPARATOR);

		PairList<String, String> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();

		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(), getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		// The outer cluster wraps the per-order clusters that addTriggerNodes writes, and it is
		// closed before edges are emitted.
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		addTriggerNodes(triggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		addTriggerDeltaEdges(triggers, builder);

		if (includeIndexes) {
			// Unlike the JSON variant, this declares every index in the project schema, including
			// indexes no trigger touches.
			addTriggerGraphIndexes(builder);
			addTriggerToIndexEdges(triggers, builder);
		}

		builder.append("}" + StringUtils.LINE_SEPARATOR);
		return builder.toString();
	}

	/** Adds a node for each index of the project schema */
	private void addTriggerGraphIndexes(StringBuilder builder) {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String indexName : schema.getEntryNames()) {
			SchemaEntry schemaEntry = schema.getEntry(indexName);
			// Only the simple class name is shown, e.g. "a.b.FooIndex" becomes "FooIndex".
			String indexClass = StringUtils.getLastPart(schemaEntry.getIndexClass(), '.');

			// The escaped backslash-n reaches DOT literally, and DOT renders it as a line break
			// inside the label.
			builder.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\\n" + indexClass + "\"];" + StringUtils.LINE_SEPARATOR);
		}
	}

	/** Adds the trigger nodes, grouped by execution order */
	public static void addTriggerNodes(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// An empty list writes nothing, so no cluster is opened; this also guards the get(0).
		if (triggers.isEmpty()) {
			return;
		}
		// sort triggers by execution order and then name to ensure deterministic result
		triggers.sort(Comparator.comparing(AnalysisTrigger::getExecutionOrderIndex).thenComparing(AnalysisTrigger::getName));

		int currentExecutionOrder = triggers.get(0).getExecutionOrderIndex();
		// make sure subgraph prelude also appears for first element if needed
		builder.append("subgraph cluster_ex" + currentExecutionOrder + " { label=\"Execution Order (Priority) " + currentExecutionOrder + "\";" + StringUtils.LINE_SEPARATOR);

		for (AnalysisTrigger trigger : triggers) {
			if (trigger.getExecutionOrderIndex() > currentExecutionOrder) {
				currentExecutionOrder = trigger.getExecutionOrderIndex();

				// nest all triggers with same execution order in a group
				builder.append("  }" + StringUtils.LINE_SEPARATOR);
				builder.append("  subgraph cluster_ex" + currentExecutionOrder + " { label=\"Execution Order (Priority) " + currentExecutionOrder + "\";" + StringUtils.LINE_SEPARATOR);
			}
			builder.append("  \"" + trigger.getName() + "\"[shape=ellipse,label=\"" + trigger.getName());
			builder.append("\\nConcurrency: " + trigger.getConcurrency().name().toLowerCase());

			if (trigger.isPeriodic()) {
				builder.append("\\nperiod: " + trigger.getPeriodSeconds(Integer.MAX_VALUE));
			}

			// The fill color encodes concurrency, as hex HTML text.
			String color = ColorUtils.toHtmlString(determineColor(trigger.getConcurrency()));

			builder.append("\",fillcolor=\"" + color + "\",style=filled];" + StringUtils.LINE_SEPARATOR);
		}
		// Closes the cluster opened for the last execution order.
		builder.append("  }" + StringUtils.LINE_SEPARATOR);
	}

	/**
	 * Determines the color to be used for the given concurrency type
	 */
	static Color determineColor(ETriggerConcurrency concurrency) {
		switch (concurrency) {
		case ISOLATED:
			return Color.ORANGE;
		case OUTPUT_ISOLATED:
			return Color.YELLOW;
		case PARALLEL:
			return Color.GREEN;
		default:
			// Any concurrency value other than the three listed fails here, which aborts graph
			// creation.
			throw new AssertionError("Unknown concurrency value: " + concurrency);

		}
	}

	/** Adds edges between the triggers and the indexes they read/write */
	static void addTriggerToIndexEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// Read edges point from store to trigger (black for read-only stores, grey25 for
		// branching-layer stores), and write edges point from trigger to store in red. Each group
		// is sorted for stable output.
		for (AnalysisTrigger trigger : triggers) {
			for (String store : CollectionUtils.sort(trigger.getReadOnlyStores())) {
				builder.append("\"" + store + "\"->\"" + trigger.getName() + "\"[color=black];" + StringUtils.LINE_SEPARATOR);
			}
			for (String store : CollectionUtils.sort(trigger.getReadBranchingLayerStores())) {
				builder.append("\"" + store + "\"->\"" + trigger.getName() + "\"[color=grey25];" + StringUtils.LINE_SEPARATOR);
			}
			for (String store : CollectionUtils.sort(trigger.getWriteStores())) {
				builder.append("\"" + trigger.getName() + "\"->\"" + store + "\"[color=red];" + StringUtils.LINE_SEPARATOR);
			}
		}
	}

	/** Add edges derived from delta listeners */
	private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// Maps each store to every trigger that writes it, in trigger-list order.
		ListMap<String, String> writers = new ListMap<>();
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);
				// A delta store that no trigger writes produces no edge.
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}

				for (String writingTrigger : CollectionUtils.sort(writingTriggers)) {
					// For example, writer W of store s and listener R yield "W"->"R" in blue,
					// labelled s.
					builder.append("\"" + writingTrigger + "\"->\"" + trigger.getName() + "\"" + "[color=blue, label=\"" + store + "\"];" + StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

}
