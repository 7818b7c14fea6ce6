package com.melnevo.service.portfolio.calc;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.portfolio.PortfolioOverviewConfig;
import com.melnevo.service.portfolio.ParallelProjectReadingUtils;
import com.melnevo.service.portfolio.PortfolioEntryOption;
import com.melnevo.service.portfolio.PortfolioEntryQuery;
import com.melnevo.service.portfolio.PortfolioEntryQueryRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resolves selected portfolio entries to the values needed for portfolio calculations.
 *
 * Given a {@link PortfolioOverviewConfig}, this resolution produces a list of {@link ResolvedPortfolioEntry}s, one
 * per portfolio entry matching the config's query.
 */
public class PortfolioEntryResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;
	private final IParallelTaskExecutor parallelTaskExecutor;

	public PortfolioEntryResolver(IndexLayer indexLayer, IParallelTaskExecutor parallelTaskExecutor) {
		this.indexLayer = indexLayer;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/**
	 * Resolves all portfolio entries of all projects that are not being deleted and that match the config's query
	 * to the domain values the calculations need.
	 */
	public List<ResolvedPortfolioEntry> resolveAll(PortfolioOverviewConfig config)
			throws StorageException, QueryParsingException, QueryCompilationException {
		return resolveFromProjects(config, collectNonDeletingProjects());
	}

	/**
	 * Resolves the portfolio entries in the given projects that match the config's query to the domain values the
	 * calculations need.
	 */
	public List<ResolvedPortfolioEntry> resolveFromProjects(
			PortfolioOverviewConfig config, List<ProjectInfo> projects) throws StorageException, QueryParsingException, QueryCompilationException {
		// Unlike collectMatchingEntryRows, this path applies the query strictly, so parsing and
		// compilation errors reach the caller.
		List<PortfolioEntryQueryRow> matchingRows = PortfolioEntryQuery.selectMatchingRows(collectEntryRows(projects),
				config.getQuery());
		return resolveEntries(config, matchingRows);
	}

	/** Collects all configured entries of the given projects, paired with the properties they expose. */
	public List<PortfolioEntryQueryRow> collectEntryRows(List<ProjectInfo> projects) throws StorageException {
		List<List<PortfolioEntryQueryRow>> rowsPerBatch =
				ParallelProjectReadingUtils.computeInParallelBatches(projects, this::collectEntryRowsOfBatch,
						parallelTaskExecutor);
		// Batch results are concatenated in batch order, so the rows keep the order of the project
		// batches.
		return rowsPerBatch.stream().flatMap(Collection::stream).toList();
	}

	private List<PortfolioEntryQueryRow> collectEntryRowsOfBatch(List<ProjectInfo> projects)
			throws StorageException {
		List<PortfolioEntryQueryRow> rows = new ArrayList<>();
		for (ProjectInfo project : projects) {
			Map<String, PortfolioEntryOption> entries = PortfolioEntryOption.collectEntries(project, indexLayer);
			// Projects without entries are skipped before reading their configuration, which
			// avoids a configuration read for most projects.
			if (entries.isEmpty()) {
				continue;
			}
			ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project,
					indexLayer);
			// A project without configuration is logged and skipped rather than failing the whole
			// collection.
			if (configuration == null) {
				LOGGER.warn("Ignoring the portfolio entries of project '{}': it has no configuration.",
						project.getName());
				continue;
			}
			// Computed once per project and shared between its entry rows to avoid re-reading the
			// configuration for every entry.
			Map<String, String> projectProperties = configuration.getProperties();
			String defaultAnalysisProfileName = configuration.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);
			// Shared by all rows of the project, so it is wrapped to stop one row from changing
			// what the others see.
			Set<String> analysisProfileNames = unmodifiableAnalysisProfileNames(configuration);
			for (Map.Entry<String, PortfolioEntryOption> entry : entries.entrySet()) {
				rows.add(new PortfolioEntryQueryRow(project, projectProperties, defaultAnalysisProfileName,
						analysisProfileNames, entry.getKey(), entry.getValue()));
			}
		}
		return rows;
	}

	private static Set<String> unmodifiableAnalysisProfileNames(ProjectConfiguration configuration) {
		return Collections.unmodifiableSet(configuration.getAnalysisProfileNames());
	}

	private List<ProjectInfo> collectNonDeletingProjects() throws StorageException {
		// Projects marked as deleting are excluded so no storage is opened for them.
		return CollectionUtils.filter(indexLayer.openProjectIndex().getAllProjectInfos(),
				project -> !project.isDeleting());
	}

	private List<ResolvedPortfolioEntry> resolveEntries(
			PortfolioOverviewConfig config, List<PortfolioEntryQueryRow> rows) throws StorageException {
		// Both dates are resolved once, so every entry uses the same baseline and end time even
		// when a date is relative to now.
		long baselineTimestamp = config.getStartDate().resolveToEpochMs();
		long endTimestamp = config.getEndDate().resolveToEpochMs();

		// Memoised so multiple portfolio entries on the same project reuse a single storage-info
		// instance instead of re-opening project storage
		Map<InternalProjectId, ProjectMetricAccess> metricAccessByProject = new HashMap<>();

		List<ResolvedPortfolioEntry> resolved = new ArrayList<>();
		for (PortfolioEntryQueryRow row : rows) {
			// The key is the project's internal id, so two rows for the same project share one
			// ProjectMetricAccess. A failure while creating it propagates as StorageException.
			ProjectMetricAccess metricAccess = CollectionUtils.computeIfAbsentWithException(metricAccessByProject,
					row.project().getInternalId(), projectId -> createMetricAccess(row.project()));
			resolved.add(buildResolvedEntry(row, metricAccess, baselineTimestamp, endTimestamp));
		}
		return resolved;
	}

	private ProjectMetricAccess createMetricAccess(ProjectInfo projectInfo) throws StorageException {
		IStorageInfo storageInfo = IStorageInfo.create(
				projectInfo,
				indexLayer.openProjectStorageSystem(projectInfo),
				indexLayer.openGlobalStorageSystem());

		return new ProjectMetricAccess(storageInfo);
	}

	private ResolvedPortfolioEntry buildResolvedEntry(
			PortfolioEntryQueryRow row, ProjectMetricAccess metricAccess,
			long baselineTimestamp, long endTimestamp) {
		ProjectInfo projectInfo = row.project();
		PortfolioEntryOption entry = row.entry();
		String branch = resolveBranch(entry, projectInfo);
		UniformPath path = entry.getUniformPath();
		// Baseline and end commits share the branch and differ only in timestamp, so both
		// measurements are taken on the same branch.
		CommitDescriptor baselineCommit = new CommitDescriptor(branch, baselineTimestamp);
		CommitDescriptor endCommit = new CommitDescriptor(branch, endTimestamp);
		return new ResolvedPortfolioEntry(
				row.entryId(), row.projectId(), row.entryName(), row.organizationPath(),
				row.defaultAnalysisProfileName(), row.qualityGoal(),
				baselineCommit, endCommit, path, row.thresholdProfile(),
				entry.coverageSources, row.projectProperties(),
				projectInfo, metricAccess, indexLayer);
	}

	/** Uses the explicit branch, or falls back to the project's preselected UI branch or default branch. */
	private static String resolveBranch(PortfolioEntryOption entry, ProjectInfo projectInfo) {
		// An empty branch string means no explicit branch was set.
		if (!entry.branch.isEmpty()) {
			return entry.branch;
		}
		// The preselected UI branch takes priority over the default branch when the project has
		// one.
		if (projectInfo.getPreselectedUIBranch() != null) {
			return projectInfo.getPreselectedUIBranch();
		}
		return projectInfo.getDefaultBranch();
	}
}
