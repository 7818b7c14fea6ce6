/*
 * Serves a metric treemap in which the files named in the matched-types parameter are colored. The
 * query options are first adjusted to the type of the requested path. They are then copied into
 * builder parameters. A metric retrieval strategy is chosen from the path type and partitions, and
 * a matched-types builder builds the tree rooted at the path. An AssertionError raised anywhere in
 * this chain is reported to the client as a bad request naming the path.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.metrics.treemap.builder.MatchedTypesTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides a treemap service that also takes a matched-types query parameter.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/matchedtypes/treemap")
public class MatchedTypesTreeMapService extends TreemapServiceBase {

	@GET
	@Operation(
			summary = "Get treemap for matched types",
			description = "Builds a treemap for matched types.",
			tags = {
					"Treemap"
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getMatchedTypesTreemap(
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t")
			UnresolvedCommitDescriptor commit,

			@Parameter(description = "Uniform path to build a treemap for", required = true,
					allowEmptyValue = true)
			@QueryParam("uniform-path")
			UniformPath uniformPath,

			@Parameter(description = "Files that are matched by the component. These files will be colored in.",
					required = true)
			@QueryParam("matched-types")  Set<String> matchedTypes,

			@BeanParam TreemapQueryOptions treemapQueryOptions) throws StorageException, TreeMapBuilderException {
		// AssertionError is an Error rather than an Exception, so it has to be caught by name to
		// turn an invalid path into a 400 response.
		try {
			// Runs before computeTreemapNode, which reads the same options object, so the builder
			// sees options already adjusted for the path type.
			adjustTreemapQueryOptions(treemapQueryOptions, uniformPath.getType());
			return computeTreemapNode(treemapQueryOptions, uniformPath, commit, matchedTypes);
		} catch (AssertionError e) {
			// The original error is kept as the cause, and the message quotes the rejected path.
			throw new BadRequestException("The chosen path \"" + uniformPath + "\" is an invalid choice!", e);
		}
	}

	private TreeMapNode computeTreemapNode(TreemapQueryOptions treemapQueryOptions, UniformPath uniformPath,
			UnresolvedCommitDescriptor commit, Set<String> matchedTypes)
			throws TreeMapBuilderException, StorageException {
		// Collects the color-related options, include and exclude patterns and value range into
		// one parameter object for the builder.
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(
				treemapQueryOptions.includePattern, treemapQueryOptions.excludePattern,
				treemapQueryOptions.colorMetricIndex,
				treemapQueryOptions.colorMetricDefaultValue, treemapQueryOptions.baseColor,
				treemapQueryOptions.specifiedMinValue, treemapQueryOptions.specifiedMaxValue,
				treemapQueryOptions.isColorBlindModeEnabled());

		// The strategy depends on the path type and selected partitions, so different kinds of
		// paths read their metrics from different sources.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), treemapQueryOptions.getPartitions(), getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser());
		// The history option is derived from the requested commit, and the area metric index
		// decides the rectangle sizes.
		MatchedTypesTreeMapBuilder mapBuilder = new MatchedTypesTreeMapBuilder(
				metricRetrievalStrategy, determineHistoryOption(commit), treemapQueryOptions.areaMetricIndex,
				parameters, matchedTypes);
		return mapBuilder.buildTreeMap(uniformPath);
	}

}
