/*
 * Builds a Graphviz DOT description of a project's compiled trigger configuration and serves it
 * over REST, either as text or as a rendered PNG. Both endpoints go through createTriggerGraph. It
 * loads the raw trigger descriptions from the project's trigger index and compiles them against
 * the project and global schemas. It then writes trigger nodes clustered by execution phase, blue
 * delta edges between triggers and, on request, index boxes with read and write edges.
 * TriggerGraphSliceService reuses the static node and index-edge helpers, so both endpoints share
 * this output format.
 */
package com.melnevo.service.system.trigger.debug;

import static org.solmerio.lib.commons.collections.CollectionUtils.isNullOrEmpty;
import static org.solmerio.lib.commons.collections.CollectionUtils.sort;
import static org.solmerio.lib.commons.string.StringUtils.LINE_SEPARATOR;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.EExecutionPhase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides GraphViz representations of the trigger configuration of a project. This graph is constructed from the
 * compiled raw trigger configuration.
 */
@Path("api/projects/{project}/triggers/debug/graph")
public class TriggerGraphService extends ApiBase {


	/**
	 * Returns the DOT text as is. When include-indexes is absent, JAX-RS binds the primitive
	 * boolean to false, so indexes are left out by default.
	 */
	@GET
	@Path("dot")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as dot", description = "Returns a plain text GraphViz DOT description of the trigger graph.", tags = {
			"Debugging" })
	public String getTriggerGraphDot(@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean includeIndexes)
			throws TriggerCompilationException, StorageException {
		return createTriggerGraph(includeIndexes);
	}

	@GET
	@Path("image")
	@Produces({
			"image/png" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as image", description = "Returns a rendered image of the trigger graph. "
			+ "GraphViz must be installed on the server.", tags = {
			"Debugging" })
	public Response getTriggerGraphImage(@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean indexes)
			throws TriggerCompilationException, StorageException {
		// The DOT text is built outside the try block, so compilation and storage failures
		// propagate as they are and are not reported as a GraphViz problem.
		String triggerGraph = createTriggerGraph(indexes);
		try {
			// The DOT text is rendered into an in-memory image, which ImageIO encodes using the
			// PNG extension as its format name.
			BufferedImage image = new GraphvizGenerator().generateImage(triggerGraph);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ImageIO.write(image, EGraphvizOutputFormat.PNG.getFileExtension(), output);
			output.close();
			return ResponseUtils.getFileDownloadResponse(output.toByteArray(), MoreMediaTypes.IMAGE_PNG_TYPE,
					"graph.png");
		} catch (GraphvizException | IOException e) {
			// Both rendering failures and PNG encoding failures become an HTTP 500 that keeps the
			// original message and cause.
			throw new InternalServerErrorException("Could not create image. "
					+ "Most likely, GraphViz is not installed on the server. You can also get the plain DOT graph by omitting the"
					+ " image parameter. Error message: " + e.getMessage(), e);
		}
	}

	private String createTriggerGraph(boolean includeIndexes) throws StorageException, TriggerCompilationException {
		StringBuilder builder = new StringBuilder();
		builder.append("digraph {" + StringUtils.LINE_SEPARATOR);

		List<TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		// beware: The order in the following few lines is crucial.
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		// Trigger nodes must be declared inside the cluster before any edge names them, because
		// Graphviz puts a node in the subgraph where it first appears. addTriggerNodes also sorts
		// the triggers list in place by name, so the edge helpers below see that order.
		addTriggerNodes(triggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		addTriggerDeltaEdges(triggers, builder);
		if (includeIndexes) {
			addTriggerGraphIndexes(builder);
			addTriggerToIndexEdges(triggers, builder);
		}
		builder.append("}" + StringUtils.LINE_SEPARATOR);

		return builder.toString();
	}

	/**
	 * Declares a box for every schema entry, not only for indexes a trigger uses, so unused
	 * indexes appear unconnected. The second label line is the last dot-separated segment of the
	 * index class, e.g. a.b.FooIndex gives FooIndex.
	 */
	private void addTriggerGraphIndexes(StringBuilder builder) throws StorageException {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String indexName : schema.getEntryNames()) {
			SchemaEntry schemaEntry = schema.getEntry(indexName);
			String indexClass = StringUtils.getLastPart(schemaEntry.getIndexClass(), '.');
			builder.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\\n" + indexClass + "\"];"
					+ StringUtils.LINE_SEPARATOR);
		}
	}

	/** Adds the given triggers as nodes, grouped by execution phase, to the builder. */
	public static void addTriggerNodes(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// The caller's list is reordered by trigger name. The grouping collector keeps encounter
		// order within each group, and the EnumMap iterates in enum declaration order. Phases
		// therefore follow declaration order and triggers within a phase follow name order, which
		// keeps the output stable between calls.
		triggers.sort(Comparator.comparing(AnalysisTrigger::getId, Comparator.comparing(TriggerId::getName)));
		Map<EExecutionPhase, List<AnalysisTrigger>> triggersByExecutionPhase = triggers.stream()
				.collect(Collectors.groupingBy(AnalysisTrigger::getExecutionPhase,
						() -> new EnumMap<>(EExecutionPhase.class), Collectors.toList()));
		triggersByExecutionPhase.forEach((executionPhase, triggersInPhase) -> {
			builder.append("  subgraph cluster_ex" + executionPhase + " { label=\"Execution Phase " + executionPhase
					+ "\";" + LINE_SEPARATOR);
			triggersInPhase.forEach(trigger -> addTriggerNode(trigger, builder));
			builder.append("  }" + LINE_SEPARATOR);
		});
	}

	/** Creates a dot/graphviz representation of the given trigger. */
	private static void addTriggerNode(AnalysisTrigger trigger, StringBuilder builder) {
		// The node id is the trigger id's string form, the same string the edge helpers use. This
		// is what makes their edges attach to this node. The label adds the lower-case concurrency
		// and, for periodic triggers only, the formatted period.
		builder.append("  \"" + trigger.getId() + "\"[shape=ellipse,label=\"" + trigger.getId());
		builder.append("\\nConcurrency: " + trigger.getConcurrency().name().toLowerCase());

		if (trigger.isPeriodic()) {
			builder.append("\\nperiod: " + DurationFormat.format(trigger.getPeriod()));
		}

		String color = ColorUtils.toHtmlString(determineColor(trigger.getConcurrency()));
		builder.append("\",fillcolor=\"" + color + "\",style=filled];" + LINE_SEPARATOR);
	}

	/**
	 * Gives the fill colour for each handled concurrency: ISOLATED orange, OUTPUT_ISOLATED yellow,
	 * PARALLEL green. Any other constant throws AssertionError, so a new concurrency value needs a
	 * case here.
	 */
	static Color determineColor(ETriggerConcurrency concurrency) {
		Color color;
		switch (concurrency) {
		case ISOLATED:
			color = Color.ORANGE;
			break;
		case OUTPUT_ISOLATED:
			color = Color.YELLOW;
			break;
		case PARALLEL:
			color = Color.GREEN;
			break;
		default:
			throw new AssertionError("Unknown concurrency value: " + concurrency);
		}
		return color;
	}

	/** Adds edges from indexes to triggers that read them and from triggers to the indexes they write. */
	public static void addTriggerToIndexEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// Read edges point from index to trigger and write edges from trigger to index. Black
		// marks read-only stores, grey25 branching-layer reads and red writes. Each store set is
		// sorted for a stable order.
		for (AnalysisTrigger trigger : triggers) {
			for (String store : sort(trigger.getReadOnlyStores())) {
				builder.append("\"" + store + "\"->\"" + trigger.getId() + "\"[color=black];" + LINE_SEPARATOR);
			}
			for (String store : sort(trigger.getReadBranchingLayerStores())) {
				builder.append("\"" + store + "\"->\"" + trigger.getId() + "\"[color=grey25];" + LINE_SEPARATOR);
			}
			for (String store : sort(trigger.getWriteStores())) {
				builder.append("\"" + trigger.getId() + "\"->\"" + store + "\"[color=red];" + LINE_SEPARATOR);
			}
		}
	}

	/** Adds the edges between triggers based on delta reading. */
	private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// prepare lookup table from indexes to triggers writing them.
		ListMap<String, TriggerId<?>> writers = new ListMap<>();
		// The first pass maps each store name to every trigger writing it, so each delta-read
		// store then needs one lookup.
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getId());
			}
		}

		// add edges for all triggers that read indexes
		for (AnalysisTrigger trigger : triggers) {
			// Each store whose delta a trigger expects yields a blue edge, labelled with the store
			// name, from every writer of that store to the reader. For example, if A writes
			// findings and B expects its delta, this emits "A"->"B". Stores nobody writes are
			// skipped.
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<TriggerId<?>> writingTriggers = writers.getCollection(store);
				if (isNullOrEmpty(writingTriggers)) {
					continue;
				}
				for (TriggerId<?> writingTrigger : sort(writingTriggers, Comparator.comparing(TriggerId::getName))) {
					builder.append("\"" + writingTrigger + "\"->\"" + trigger.getId() + "\"[color=blue, label=\""
							+ store + "\"];" + LINE_SEPARATOR);
				}
			}
		}
	}

}
