/*
 * Serves metric values for one resource, or for every resource under a path, at an optional
 * commit. Both endpoints build a metric retrieval strategy from the path's type, project storage,
 * global storage, the user and a schema retriever factory. They read entries at the history view
 * taken from the "t" parameter. The single-entry endpoint tells a path that has no data anywhere
 * (404) apart from one that only lacks data at the requested commit (empty entry). The subtree
 * endpoint then adjusts each returned entry against the schema for the path's type.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.core.permissions.roles.EProjectPermission;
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

import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving metric information for resources and their
 * sub-resources.
 */
@ReadCacheEnabled
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
		RequestContributor.class, IssueContributor.class, SpecItemContributor.class })
@Path("api/projects/{project}/metrics")
public class ResourceMetricService extends ApiBase {

	/** GET implementation of the service */
	@GET
	@Operation(summary = "Get metric values", description = "Retrieves the metric values for a resource", tags = {
			"Metrics" }, responses = { @ApiResponse(responseCode = "404", description = "Requested uniform path could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the metric values for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {

		// Computed once and used for the first lookup; the fallback below uses the default branch
		// head instead.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		MetricDirectoryEntry entry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath, historyAccessOption);

		// A null here may only mean the path has no data at the requested commit, so the default
		// branch head decides whether it exists at all.
		if (entry == null) {
			// retrieve data for latest commit on default branch to verify that uniform path at least exists
			MetricDirectoryEntry latestEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath, readDefaultBranchHead());
			if (latestEntry == null) {
				// no metric data for given uniform path found anywhere
				throw new NotFoundException("Path not found: " + uniformPath);
			}
			// Example: a file added after the requested commit has no entry there but has one at
			// the head, so the caller gets an empty entry instead of a 404.
			entry = ResourceServiceUtils.createEmptyMetricDirectoryEntry(uniformPath);
		}

		return entry;
	}

	/**
	 * Retrieves the metric values of all resources in the sub-tree of the given
	 * uniform path.
	 */
	@GET
	@Path("with-subtree")
	@Operation(summary = "Get metric values", description = "Retrieves all metric values of resources found in the sub-tree.", tags = {
			"Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDirectoryEntry> getMetricDirectoryEntryRecursive(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the metric values for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// Opens the container index under the "dir" name at the same history view; it is used only
		// to work out the prefix below.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
		// The prefix is derived with the help of that container index, and this single prefix is
		// the only one passed to the strategy.
		String path = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, uniformPath.toString());

		// A fresh strategy is built for the subtree lookup, with the same arguments as in the
		// single-entry endpoint.
		List<MetricDirectoryEntry> entries = MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()))
				.getMetricDirectoryEntries(List.of(path), historyAccessOption);
		// An empty result returns the shared empty list and skips the schema step.
		if (entries.isEmpty()) {
			return Collections.emptyList();
		}

		// adjustSchemaInEntries returns nothing; the same list is returned after it runs.
		adjustSchemaInEntries(entries, uniformPath);

		return entries;
	}

	/** Adjust the schemas in the entries, according to the information from the given uniform path's file type */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, UniformPath uniformPath)
			throws StorageException {
		// The schema comes from another strategy built from the path's type, so every entry in the
		// subtree is adjusted against the schema for that type.
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()))
				.getMetricDirectorySchema();

		for (MetricDirectoryEntry entry : entries) {
			// Runs once per entry, each time against the same schema.
			ResourceServiceUtils.adjustSchemaEntries(schema, entry);
		}
	}
}
