/*
 * Serves, for one project, the names of metrics that are hidden by default for a given uniform
 * path type. The GET endpoint looks up the named user option and computes the list only when no
 * option is found and the name is one of the two container visibility options. In every other case
 * it returns an empty list. The list is every entry of the path type's metric directory schema
 * whose name is not in CodeContainerVisibleMetricsOption's default visible set.
 */
package com.melnevo.ui.code;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides the metrics that are hidden by default in the project.
 */
@Path("api/projects/{project}/default-hidden-metrics")
public class DefaultHiddenMetricsService extends ApiBase {

	/**
	 * The ETag depends on both the analysis state and the request. A new analysis, another path
	 * type or another option name therefore yields a different tag.
	 */
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@GET
	@Operation(summary = "Get hidden metrics", description = "Returns the names of the metrics that are hidden by default in the project.", tags = {
			"Metrics", "Project" })
	@Path("{uniformPathType: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getDefaultHiddenMetrics(@PathParam("uniformPathType") UniformPath.EType uniformPathType,
												@QueryParam("option-name")
												@Parameter(required = true, description = "the option name for which the default hidden metrics should be returned") String optionName) throws StorageException {
		UserOptionIndex optionIndex = openGlobalIndex(UserOptionIndex.class);
		// A non-null result means the option has its own value, so it is not replaced by defaults.
		IOption option = optionIndex.getOption(optionName);
		// We only have a default value for the code and architecture metrics. All the other options are stored in Melnevo,
		// so this is only useful for these two but giving back the hidden metrics for all other option types is no issue.
		if (option == null && (optionName.equals("code.container.metrics.visibility") || optionName
				.equals("architecture.container.metrics.visibility"))) {
			return calculateHiddenMetrics(uniformPathType);
		}
		// This covers both found options and option names other than the two container options.
		return CollectionUtils.emptyList();
	}

	private List<String> calculateHiddenMetrics(UniformPath.EType uniformPathType) throws StorageException {
		// The strategy is chosen from the path type, both storage systems and the current user, so
		// the schema can differ between path types.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(
						uniformPathType, getProjectStorageSystem(),
						getGlobalStorageSystem(),
						getUser());

		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();
		// For example, with schema entries A, B, C and default visible metrics {A}, the result is
		// [B, C].
		return CollectionUtils.filterAndMap(schema.getAllEntries(),
				(MetricDirectorySchemaEntry entry) -> !CodeContainerVisibleMetricsOption.DEFAULT_VISIBLE_METRICS
						.contains(entry.getName()), MetricDirectorySchemaEntry::getName);
	}

}
