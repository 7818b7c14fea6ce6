/*
 * Exports the file dependency graph below a uniform path in Trivial Graph Format: node lines of
 * the form "id path", a "#" line, then edge lines of the form "sourceId targetId".
 * getDependencyGraph collects the file paths from the content index and numbers them in
 * appendNodes, which fills a path-to-id map. appendEdges uses that map to turn each file's
 * dependencies into edges. Edges are written only when the type-dependencies, dependencies and
 * types indexes exist; otherwise the result holds only the nodes and the separator.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.service.architecture.dependency.ElementDependencyService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Service for getting the dependency graph of a project. */
@Path("api/projects/{project}/audit/dependency-graph-extractor/{uniformPath: .*}")
public class DependencyGraphExtractorService extends ApiBase {

	/**
	 * Returns the graph as plain text built in memory for all files below the path.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get the entire dependency graph of a system",
			description = "Extracts the dependency graph of a project in the \"Trivial Graph Format\".",
			tags = "Audit"
	)
	public String getDependencyGraph(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@PathParam("uniformPath") UniformPath uniformPath
	) throws StorageException {
		// Shared between the node and edge passes; appendNodes must fill it before appendEdges
		// reads it.
		Map<String, Integer> pathToNodeId = new HashMap<>();
		StringBuilder graphBuilder = new StringBuilder();
		List<String> files = getAllUniformPaths(uniformPath, commit);
		appendNodes(files, pathToNodeId, graphBuilder);
		// TGF separates the node list from the edge list with a line holding only "#".
		graphBuilder.append("#").append(System.lineSeparator());
		appendEdges(files, commit, pathToNodeId, graphBuilder);
		return graphBuilder.toString();
	}

	private void appendEdges(List<String> files, UnresolvedCommitDescriptor commitDescriptor,
							 Map<String, Integer> idMap, StringBuilder graphBuilder) throws StorageException {
		// If any of the three indexes is missing, no edges are written and the graph has only
		// nodes.
		if (!projectIndexExists("type-dependencies")
				|| !projectIndexExists("dependencies")
				|| !projectIndexExists("types")) {
			return;
		}

		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commitDescriptor);

		// All four indexes are opened at the same exact history point as the file list, so nodes
		// and edges describe the same commit.
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		DependencyListIndex pathDependencyIndex =
				openProjectIndex(DependencyListIndex.class, "dependencies", historyAccessOption);
		DependencyListIndex incomingDependencyIndex =
				openProjectIndex(DependencyListIndex.class, "inverse-dependencies", historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);

		for (String uniformPathFile : files) {
			List<ElementDependencyService.DependencyWithOccurrenceLocation> dependencyWithOccurrenceLocations =
					ElementDependencyService.getDependenciesWithOccurrenceLocation(
							UniformPathCompatibilityUtil.convert(uniformPathFile), false,
							typeDependencyIndex, pathDependencyIndex, typeIndex, incomingDependencyIndex);

			// The lookup cannot miss, because every entry of files received an id in appendNodes.
			int sourceId = idMap.get(uniformPathFile);
			for (ElementDependencyService.DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependencyWithOccurrenceLocations) {
				// A dependency target without an id (outside the requested path or not among the
				// collected files) is skipped rather than added as a new node.
				Integer targetId = idMap.get(dependencyWithOccurrenceLocation.getDependencyUniformPath());
				if (targetId == null) {
					continue;
				}
				// One line is written per dependency entry, so repeated entries for the same
				// target repeat the edge.
				graphBuilder.append(sourceId).append(" ").append(targetId).append(System.lineSeparator());
			}
		}
	}

	private static void appendNodes(List<String> files,
									Map<String, Integer> idMap, StringBuilder graphBuilder) {
		// Ids are consecutive from 0, and a repeated path keeps its first id without using a new
		// one; [a, b, a] gives a=0 and b=1.
		int id = 0;
		for (String uniformPath : files) {
			if (idMap.containsKey(uniformPath)) {
				continue;
			}

			idMap.put(uniformPath, id);
			graphBuilder.append(id).append(" ").append(uniformPath).append(System.lineSeparator());
			id++;
		}
	}

	/** Returns all file paths of the project below the given path. */
	private List<String> getAllUniformPaths(
			UniformPath uniformPath,
			UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		// The commit is resolved separately here and in appendEdges, both with the same exact
		// option.
		HistoryAccessOption historyOption = determineHistoryOptionExact(commitDescriptor);
		MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex =
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyOption);
		TokenElementIndex contentIndex =
				openProjectIndex(TokenElementIndex.class, "content", historyOption);
		Objects.requireNonNull(contentIndex);

		// Files below the path are found by a prefix lookup in the content index, combined with
		// the metrics-to-architecture mapping index.
		return ProjectFilesService.determineFilePaths(
				uniformPath,
				item -> contentIndex.getUniformPathsStartingWith(item),
				metricsToArchitectureMetricsMappingIndex);
	}
}
