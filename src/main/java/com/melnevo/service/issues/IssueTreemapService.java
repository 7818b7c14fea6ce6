/*
 * Serves a REST endpoint that builds a treemap of a project's files and marks which of them are
 * referenced by issues matching a query. A request runs the issue query at the requested commit to
 * get the matching issue IDs. It then maps each file or directory under the requested path to
 * those IDs, and chooses a treemap builder from the color metric. The endpoint returns the built
 * tree together with two aggregated metric values. The path-to-issue map is computed once and
 * shared by both builder kinds, and it already includes every ancestor directory of each
 * referenced path.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.PathIssueIndex;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapServiceBase;
import com.melnevo.service.metrics.treemap.TreemapSummaryQueryOptions;
import com.melnevo.service.metrics.treemap.builder.IRelatedIssuesMetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.RelatedIssuesMetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/issues/treemap")
public class IssueTreemapService extends TreemapServiceBase {

	/** The ID of the color metric which is the number of issues that reference a node. */
	private static final int RELATED_ISSUES_COLOR_METRIC = -1;

	@GET
	@Operation(
			summary = "Get issue treemap",
			description = "Builds an issue treemap for the given parameters. "
					+ "If the color metric is set to " + RELATED_ISSUES_COLOR_METRIC + ", "
					+ "it calculates how many issues reference the given nodes, "
					+ "while any other valid color metric value calculates the corresponding metric for the nodes.",
			tags = "Treemap"
	)
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class,
			RequestContributor.class,
			IssueContributor.IssuesLastUpdatedContributor.class})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RelatedIssuesMetricTreemapWrapper getIssueTreemap(
			@Parameter(description = "Commit for which the data should be provided.")
			@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build an issue treemap for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Issue query to build a treemap for")
			@QueryParam("query") String query,
			@Parameter(description = "Exclude files that are not referenced by issues")
			@QueryParam("exclude-non-referenced") boolean excludeNonReferencedFiles,
			@Parameter(description = "Regular expression describing additional branches for which issue references " +
					"should be loaded.")
			@QueryParam("additional-branches") @Nullable Pattern additionalBranches,
			@BeanParam TreemapSummaryQueryOptions treemapSummaryParameters,
			@BeanParam TreemapQueryOptions treemapParameters) throws StorageException, TreeMapBuilderException {
		// Treemap options are adjusted for the path's type before any of them is read, because the
		// partitions and metric indices used below come from them.
		adjustTreemapQueryOptions(treemapParameters, uniformPath.getType());
		// The history option is computed once here and drives both the query and the builder; the
		// path lookup computes its own per commit, since extra branches may be added.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		// Issue IDs come first because the path lookup only keeps index entries for issues in this
		// set.
		Set<MelnevoIssueId> issueIds = getIssueIds(query, historyAccessOption, commit);
		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(), treemapParameters.getPartitions(),
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Keys of this map are the referenced paths plus all their ancestor directories, each
		// mapped to the issue IDs found at or below it.
		SetMap<UniformPath, MelnevoIssueId> issuesByPath =
				getIssuesByPath(issueIds, metricRetrievalStrategy, commit, uniformPath, additionalBranches);

		IRelatedIssuesMetricTreemapBuilder builder = getBuilder(excludeNonReferencedFiles,
				treemapSummaryParameters, treemapParameters, metricRetrievalStrategy, issuesByPath,
				historyAccessOption);
		// The tree is built before the two aggregates are read, since the builder fills them while
		// building.
		return new RelatedIssuesMetricTreemapWrapper(builder.buildTreemap(uniformPath),
				builder.getMetricOverAll(),
				builder.getMetricOverIssueReferenced());
	}

	private static IRelatedIssuesMetricTreemapBuilder getBuilder(boolean excludeNonReferencedFiles,
																 TreemapSummaryQueryOptions treemapSummaryParameters,
																 TreemapQueryOptions treemapParameters,
																 IMetricRetrievalStrategy metricRetrievalStrategy,
																 SetMap<UniformPath, MelnevoIssueId> issuesByPath,
																 HistoryAccessOption historyAccessOption) {
		// A color metric of -1 colors nodes by how many issues reference them; any other index
		// uses the normal metric builder with the same issue map.
		if (treemapParameters.colorMetricIndex == RELATED_ISSUES_COLOR_METRIC) {
			return computeTreemapNodeForRelatedIssues(metricRetrievalStrategy, issuesByPath, historyAccessOption,
					treemapParameters, excludeNonReferencedFiles, treemapSummaryParameters);
		}
		return computeTreemapNodeForMetric(metricRetrievalStrategy, issuesByPath, historyAccessOption,
				treemapParameters, excludeNonReferencedFiles, treemapSummaryParameters);
	}

	private Set<MelnevoIssueId> getIssueIds(String query, HistoryAccessOption historyAccessOption,
											  UnresolvedCommitDescriptor commit)
			throws StorageException, TreeMapBuilderException {
		try {
			// The query runs against the issue history at the commit's timestamp, using the
			// commit's branch or the project's default branch if it has none; results are copied
			// into a set, so duplicate IDs collapse.
			return new HashSet<>(QueryableEntityUtils.runIssueQuery(WorkItemHistoryIndexAggregation.forIssues(getProjectStorageSystem(),
							historyAccessOption,
							commit.getTimestamp()), query,
					QueryableEntityUtils.QueryContext.ofTimestamp(getProjectStorageSystem(),
							serviceInfo.getGlobalStorageSystem(),
							serviceInfo.getUser(), StoredQueryIndex.EStoredQueryType.ISSUE,
							commit.getTimestamp(), Objects.requireNonNullElse(commit.getBranchName(),
									getDefaultBranchName()))
			));
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse and compile errors both surface as a builder exception, so the endpoint's
			// declared exceptions cover bad queries.
			throw new TreeMapBuilderException("Error in issue query", e);
		}
	}

	private SetMap<UniformPath, MelnevoIssueId> getIssuesByPath(Set<MelnevoIssueId> issueIds,
																  IMetricRetrievalStrategy metricRetrievalStrategy,
																  UnresolvedCommitDescriptor commit,
																  UniformPath basePath,
																  @Nullable Pattern additionalBranchesPattern) throws StorageException {
		// The requested commit is always searched; extra branches can only add commits, never
		// replace it.
		Set<UnresolvedCommitDescriptor> allCommits = new HashSet<>();
		allCommits.add(commit);
		// A null or empty pattern means no extra branches are searched.
		if (additionalBranchesPattern != null && !additionalBranchesPattern.pattern().isEmpty()) {
			// asMatchPredicate needs the whole branch name to match, so a pattern "rel" does not
			// pick up "release/1"; each matching non-precommit branch is searched at the same
			// point as the requested commit via withBranch.
			allCommits.addAll(openProjectIndex(ProjectRepositoryChangeIndex.class, null).getRepositoryStatus()
					.getNonPrecommitBranchNames().stream()
					.filter(additionalBranchesPattern.asMatchPredicate())
					.map(commit::withBranch).collect(Collectors.toSet()));
		}

		return getIssuesByPath(issueIds, metricRetrievalStrategy, allCommits, basePath);
	}

	private SetMap<UniformPath, MelnevoIssueId> getIssuesByPath(Set<MelnevoIssueId> issueIds,
																  IMetricRetrievalStrategy metricRetrievalStrategy,
																  Collection<UnresolvedCommitDescriptor> commits,
																  UniformPath basePath) throws StorageException {
		SetMap<UniformPath, MelnevoIssueId> result = new SetMap<>();
		for (UnresolvedCommitDescriptor commit : commits) {
			// Each commit gets its own history option because the branches differ, so the path
			// listing and the issue index are read at that branch's state.
			HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
			// Results from all commits are merged per path, so a file referenced on any searched
			// branch carries the union of its issue IDs.
			result.addAll(getIssuesByPath(issueIds, metricRetrievalStrategy, historyAccessOption, basePath));
		}
		return result;
	}

	private SetMap<UniformPath, MelnevoIssueId> getIssuesByPath(Set<MelnevoIssueId> issueIds,
																  IMetricRetrievalStrategy metricRetrievalStrategy,
																  HistoryAccessOption historyAccessOption,
																  UniformPath basePath) throws StorageException {
		// Lists every metric entry under the base path in this history state and converts its
		// path, giving the candidate nodes of the treemap.
		Set<UniformPath> uniformPaths = metricRetrievalStrategy
				.getMetricDirectoryEntries(List.of(basePath.toString()), historyAccessOption)
				.stream().map(MetricDirectoryEntry::getUniformPath)
				.map(UniformPathCompatibilityUtil::convert)
				.collect(Collectors.toSet());

		// code paths (e.g. files in directories) are required for accessing the PathIssueIndex.
		Map<UniformPath, List<UniformPath>> codePathToOriginal = uniformPaths.stream()
				.collect(Collectors.groupingBy(UniformPath::resolveToCodePath));
		// The issue index is opened at the same history option as the path listing so both
		// describe the same state.
		PathIssueIndex pathIssueIndex = openProjectIndex(PathIssueIndex.class, historyAccessOption);
		// Only the code paths are looked up, in a single call, restricted to the query's issue
		// IDs.
		SetMap<UniformPath, MelnevoIssueId> affectedIssuesPerCodePath =
				pathIssueIndex.getPathToIssueMappingForAffectedIssues(codePathToOriginal.keySet(), issueIds);
		SetMap<UniformPath, MelnevoIssueId> result = new SetMap<>();
		for (Map.Entry<UniformPath, List<UniformPath>> entry : codePathToOriginal.entrySet()) {
			UniformPath codePath = entry.getKey();
			// Paths with no entry in the index are skipped, so only referenced paths appear as keys
			// in the result.
			Set<MelnevoIssueId> issuesForPath = affectedIssuesPerCodePath.getCollectionOrEmpty(codePath);
			if (issuesForPath.isEmpty()) {
				continue;
			}
			// Several original paths can share one code path, so each of them receives that code
			// path's issue set.
			for (UniformPath originalPath : entry.getValue()) {
				result.addAll(originalPath, issuesForPath);
			}
		}
		// Ancestor propagation must run last, after all file-level entries are present, so that
		// directories receive the union of their children's IDs.
		updateParentsWithIssueId(result);
		return result;
	}

	/**
	 * Sets the issueId on all directories that transitively contain elements with the given issueId
	 */
	private static void updateParentsWithIssueId(SetMap<UniformPath, MelnevoIssueId> issuesByPath) {
		// Keys are copied first because the loop adds parent keys to the same map, and iterating
		// the live key set while adding to it would be unsafe.
		Set<UniformPath> keys = new HashSet<>(issuesByPath.getKeys());
		for (UniformPath key : keys) {
			UniformPath path = key;
			// Walks upward one directory at a time, stopping at the root, which itself receives
			// the IDs but is never processed as a child.
			while (!path.isRoot()) {
				UniformPath parent = path.getParent();
				// addAll reports whether anything was new; for example, if a/x and a/y both carry
				// issue 7, the first walk adds 7 to a and the root, and the second walk stops at
				// a.
				if (!issuesByPath.addAll(parent, issuesByPath.getCollection(path))) {
					// if we don't have to add, we already have the parent and everything above, thus we are done
					break;
				}
				path = parent;
			}
		}
	}

	private static RelatedIssuesMetricTreemapBuilder computeTreemapNodeForMetric(IMetricRetrievalStrategy metricRetrievalStrategy,
																				 SetMap<UniformPath, MelnevoIssueId> issuesByPath,
																				 HistoryAccessOption historyAccessOption,
																				 TreemapQueryOptions treemapParameters,
																				 boolean excludeNonReferencedFiles,
																				 TreemapSummaryQueryOptions treemapSummaryParameters) {
		// Packs the include/exclude patterns and all color settings into one parameter object; the
		// area metric and the issue map are passed to the builder separately.
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(
				treemapParameters.includePattern,
				treemapParameters.excludePattern, treemapParameters.colorMetricIndex,
				treemapParameters.colorMetricDefaultValue, treemapParameters.baseColor,
				treemapParameters.specifiedMinValue, treemapParameters.specifiedMaxValue,
				treemapParameters.isColorBlindModeEnabled());
		return new RelatedIssuesMetricTreemapBuilder(metricRetrievalStrategy,
				historyAccessOption, treemapParameters.areaMetricIndex, parameters, issuesByPath,
				excludeNonReferencedFiles, treemapSummaryParameters);
	}

	private static IssueTreemapBuilder computeTreemapNodeForRelatedIssues(IMetricRetrievalStrategy metricRetrievalStrategy,
																		  SetMap<UniformPath, MelnevoIssueId> issuesByPath,
																		  HistoryAccessOption historyAccessOption,
																		  TreemapQueryOptions treemapParameters,
																		  boolean excludeNonReferencedFiles,
																		  TreemapSummaryQueryOptions treemapSummaryParameters) {
		// The key set of the issue map, ancestors included, is passed as the set of referenced
		// paths, so directories containing a referenced file count as referenced too.
		return new IssueTreemapBuilder(treemapParameters.includePattern, treemapParameters.excludePattern,
				metricRetrievalStrategy, historyAccessOption, treemapParameters.areaMetricIndex,
				treemapParameters.colorMetricDefaultValue, treemapParameters.baseColor, issuesByPath,
				issuesByPath.getKeys(), excludeNonReferencedFiles, treemapSummaryParameters);
	}


	/**
	 * Response body of the treemap endpoint; both aggregates may be null when the selected metric
	 * cannot be aggregated here.
	 */
	public record RelatedIssuesMetricTreemapWrapper(

			@JsonProperty
			@Schema(description = "The treemap root node")
			RelatedIssuesTreeMapNode rootNode,

			@JsonProperty
			@Schema(description = "The aggregated metric for all files (including the ones not referenced by any " +
					"issues, unless explicitly excluded). `null` if the aggregation of the selected metric type is " +
					"not supported by this service.", implementation = MetricDirectoryEntry.MetricValue.class)
			@Nullable Object metricOverAll,

			@JsonProperty
			@Schema(description = "The aggregated metric for files referenced by an issue. `null` if the aggregation of the " +
					"selected metric type is not supported by this service.", implementation = MetricDirectoryEntry.MetricValue.class)
			@Nullable Object metricOverIssueReferenced) {
	}
}
