/*
 * Serves metric values for a resource path at a commit, either for the path itself together with
 * its children's resource types, or for every resource in its subtree. Both endpoints choose the
 * history point the same way: saved issue queries read at head, other paths at the requested
 * commit. A metric retrieval strategy chosen by the path type loads the entries. The single-entry
 * endpoint falls back to the default branch head to tell a path missing everywhere from one
 * without data at the commit, and the subtree endpoint adjusts each entry against the strategy's
 * schema.
 */
package com.melnevo.service.metrics;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.index.resource.utils.EResourceType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@ReadCacheEnabled
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		IssueContributor.class, SpecItemContributor.class })
@Path("api/projects/{project}/metrics")
public class ResourceMetricService extends ApiBase {

	/**
	 * Returns the metric values of a resource for the given path and commit.
	 *
	 * @throws NotFoundException If the requested resource cannot be found.
	 */
	@GET
	@Operation(summary = "Get metric values", description = "Retrieves the metric values for a resource.", tags = "Metrics", responses = {
			@ApiResponse(responseCode = "404", description = "Requested uniform path could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectoryEntryWithChildTypes getDirectMetricDirectoryEntry(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the metric values for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// A saved issue query at HEAD counts the issues as last imported, as the issue query does.
		HistoryAccessOption historyAccessOption = uniformPath.getType() == UniformPath.EType.ISSUE_QUERY
				? determineHistoryOptionReadingHead(commit) : determineHistoryOption(commit);
		// The strategy is chosen by the path's type, and a new schema retriever factory is created
		// for each call.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		MetricDirectoryEntry entry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		// A missing entry is checked again at the default branch head: if the path exists there,
		// for example a file added after commit t, an empty entry is returned instead of a 404.
		if (entry == null) {
			MetricDirectoryEntry latestEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
					readDefaultBranchHead());
			if (latestEntry == null) {
				throw new NotFoundException("Path not found: " + uniformPath);
			} else {
				entry = ResourceServiceUtils.createEmptyMetricDirectoryEntry(uniformPath);
			}
		}
		// Child types are read at the requested history point, not at the head used for the
		// fallback check.
		return new MetricDirectoryEntryWithChildTypes(entry, getChildResourceTypes(uniformPath, historyAccessOption));
	}

	private Map<String, EResourceType> getChildResourceTypes(UniformPath uniformPath,
															 HistoryAccessOption historyAccessOption) throws StorageException {
		return ResourceResolutionStrategyFactory.getStrategy(uniformPath, getProjectStorageSystem())
				.getResourceChildTypesForPath(uniformPath, true, historyAccessOption);
	}

	/**
	 * Returns all metric values of resources found in the sub-tree of the given path and commit.
	 */
	@GET
	@Path("with-subtree")
	@Operation(summary = "Get metric values", description = "Retrieves all metric values of resources found in the sub-tree.", tags = "Metrics")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDirectoryEntry> getMetricDirectoryEntryRecursive(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the metric values for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// Chooses the history point with the same rule as the single-entry endpoint.
		HistoryAccessOption historyAccessOption = uniformPath.getType() == UniformPath.EType.ISSUE_QUERY
				? determineHistoryOptionReadingHead(commit) : determineHistoryOption(commit);
		// The container index turns the requested path into a container-aware prefix before the
		// entries are looked up.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "container", historyAccessOption);
		String path = ResourceServiceUtils.getUniformPathPrefixContainerAware(
				containerIndex, uniformPath.toString());
		// A fresh strategy loads entries for the single prefix at the chosen history point.
		List<MetricDirectoryEntry> entries = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem())
		).getMetricDirectoryEntries(List.of(path), historyAccessOption);
		// An empty result returns before the schema is fetched.
		if (entries.isEmpty()) {
			return Collections.emptyList();
		}
		adjustSchemaInEntries(entries, uniformPath);
		return entries;
	}

	// Fetches the schema once and applies it to each entry; the caller returns the same entry
	// objects afterwards.
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, UniformPath uniformPath)
			throws StorageException {
		// The schema is fetched without a history option, so it does not depend on the requested
		// commit.
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem())
		).getMetricDirectorySchema();
		for (MetricDirectoryEntry entry : entries) {
			ResourceServiceUtils.adjustSchemaEntries(schema, entry);
		}
	}
}
