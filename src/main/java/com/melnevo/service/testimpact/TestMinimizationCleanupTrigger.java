package com.melnevo.service.testimpact;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;

import java.time.Duration;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Removes the test suggestion and test minimization jobs of all projects that were started more than
 * {@link #MAXIMUM_JOB_AGE} ago, together with the test lists they computed.
 */
public class TestMinimizationCleanupTrigger extends MaintenanceTriggerBase {

	/** The age from which on jobs and their results are removed. */
	public static final Duration MAXIMUM_JOB_AGE = Duration.ofDays(7);

	@Override
	public void execute() throws StorageException {
		long cutoffTimestamp = DateTimeUtils.millisNow() - MAXIMUM_JOB_AGE.toMillis();
		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			TestSuggestionJobsIndex jobsIndex = indexLayer.openNonHistorizedProjectIndex(TestSuggestionJobsIndex.class,
					project);
			PrioritizedTestListIndex testListIndex = indexLayer
					.openNonHistorizedProjectIndex(PrioritizedTestListIndex.class, project);
			List<String> removedJobIds = jobsIndex.removeJobsStartedBefore(cutoffTimestamp);
			for (String jobId : removedJobIds) {
				testListIndex.clearRankingResult(jobId);
			}
		}
	}
}
