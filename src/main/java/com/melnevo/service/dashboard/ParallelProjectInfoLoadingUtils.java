/*
 * Runs per-project lookups in parallel on the given executor and gathers the results into maps
 * keyed by each project's primary public ID. Both methods pass the executor the project list, a
 * function that turns one project into a pair of ID and value, and a toMap collector; failures of
 * the parallel work reach the caller as ExecutionException or InterruptedException. One method
 * reads each project's analysis state from its progress index. The other reads the threshold
 * configurations option to tell whether a project's thresholds change over time.
 */
package com.melnevo.service.dashboard;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;
import com.melnevo.service.project.ProjectsState;

/** Loads information about many projects in parallel. */
public final class ParallelProjectInfoLoadingUtils {

	/** The category of project options. */
	private static final String PROJECT_OPTION_CATEGORY = "<p>";

	private ParallelProjectInfoLoadingUtils() {
		// utility class
	}

	/** Returns the analysis states of the projects. */
	public static ProjectsState getProjectsState(List<ProjectInfo> projects, IParallelTaskExecutor executor,
			IndexLayer indexLayer) throws ExecutionException, InterruptedException {
		// The progress index is opened by the string form of the primary public ID, and the same
		// ID becomes the map key; a toMap collector throws IllegalStateException if two projects
		// yield the same key.
		Map<PublicProjectId, EAnalysisState> states = executor.computeInParallel(projects,
				project -> Pair.createPair(project.getPrimaryPublicId(),
						indexLayer.openProgressIndex(project.getPrimaryPublicId().toString()).getAnalysisState()),
				Collectors.toMap(Pair::getFirst, Pair::getSecond));
		// The collected map is wrapped as is, so the state has exactly one entry per distinct
		// project ID.
		return new ProjectsState(states);
	}

	/**
	 * Returns for each project whether its thresholds depend on time, i.e. whether it has a list of threshold
	 * configurations that apply from different points in time.
	 */
	public static Map<PublicProjectId, Boolean> getProjectsWithTimestampBasedThresholds(List<ProjectInfo> projects,
			IParallelTaskExecutor executor, IndexLayer indexLayer) throws ExecutionException, InterruptedException {
		return executor.computeInParallel(projects, project -> {
			ProjectOptionIndex optionIndex = indexLayer.openNonHistorizedProjectIndex(ProjectOptionIndex.class,
					project);
			// The option is looked up in the project category within this project's own option
			// index, so each task reads only its own project.
			ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance().getOption(
					PROJECT_OPTION_CATEGORY, ProjectThresholdConfigurationsOption.OPTION_ID, null,
					ProjectThresholdConfigurationsOption.class, optionIndex);
			// Only more than one time-specified configuration counts as time-based: a list of two
			// gives true, a list of one gives false, and a missing option or a null list also
			// gives false.
			boolean timestampBased = option != null && option.thresholdConfigurationsWithTimeSpecification != null
					&& option.thresholdConfigurationsWithTimeSpecification.size() > 1;
			return Pair.createPair(project.getPrimaryPublicId(), timestampBased);
		}, Collectors.toMap(Pair::getFirst, Pair::getSecond));
	}
}
