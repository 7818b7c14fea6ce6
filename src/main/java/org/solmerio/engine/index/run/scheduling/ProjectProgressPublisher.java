/*
 * Turns the current job state of one project into progress updates. publishProgress gathers
 * unfinished scheduling commits from assigned and queued jobs, lets the progress object derive the
 * finished ones, moves an intermediate project state to live analysis once no work remains, and
 * updates only branches whose commits changed. The previous unfinished and pre-announced commits
 * are kept between calls, so each call compares against the one before it.
 */
package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Wrapper that bundles updates of the project progress state and the progress map. */
public class ProjectProgressPublisher {

	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport;

	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	private final AssignedJobs assignedJobs;

	private final JobQueue jobQueue;

	private final ProjectAnalysisProgress progress;

	/**
	 * Snapshots from the previous publishProgress call; they start empty, so the first call treats
	 * the branch of every unfinished or pre-announced commit as changed.
	 */
	private Set<CommitDescriptor> previousUnfinishedCommits = new HashSet<>();
	private List<CommitDescriptor> previousFirstPreAnnouncedCommits = new ArrayList<>();

	public ProjectProgressPublisher(PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			BranchAnalysisStateIndex branchAnalysisStateIndex, AssignedJobs assignedJobs, JobQueue jobQueue,
			ProjectAnalysisProgress progress) {
		this.completedRevisionSupport = completedRevisionSupport;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.assignedJobs = assignedJobs;
		this.jobQueue = jobQueue;
		this.progress = progress;
	}

	/**
	 * Updates the project progress and the progress map. Should be called when new
	 * work (i.e. pending jobs) is added or jobs are done.
	 *
	 * @param completedJob
	 *            may be <code>null</code>
	 */
	public void publishProgress(ScheduledJob completedJob) throws StorageException {
		// A commit present in both assigned and queued jobs is counted once in this union.
		Set<CommitDescriptor> unfinishedCommits = CollectionUtils.unionSet(assignedJobs.getAllNonNullSchedulingCommits(),
				jobQueue.getAllNonNullSchedulingCommits());
		List<CommitDescriptor> finishedCommits = progress.updateOpenAndDoneWork(unfinishedCommits,
				completedRevisionSupport);

		updateProjectAnalysisState();
		updateBranchAnalysisStates(finishedCommits, unfinishedCommits, completedJob);
	}

	private void updateProjectAnalysisState() throws StorageException {
		// Only an intermediate state is advanced, and only when the queue and the assigned jobs
		// are both empty; otherwise the state is left as it is.
		if (EAnalysisState.INTERMEDIATE_ANALYSIS_STATES.contains(progress.getAnalysisState())) {
			// once all assigned jobs are done, we have intermediate results
			// available
			if (jobQueue.isEmpty() && assignedJobs.isEmpty()) {
				progress.setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
			}
		}
	}

	private void updateBranchAnalysisStates(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, ScheduledJob completedJob) throws StorageException {
		List<CommitDescriptor> firstPreAnnouncedCommits = jobQueue.getFirstPreAnnouncedCommits();

		// This call also overwrites the stored snapshots, so it must happen exactly once per
		// publish; a second call would find no differences.
		Set<String> branchesToUpdateState = calculateChangedBranches(finishedCommits, unfinishedCommits,
				firstPreAnnouncedCommits);

		if (!branchesToUpdateState.isEmpty()) {
			// The index returns the previous state of each branch it touched; each one is reported
			// together with the new state read back from the index.
			Map<String, EAnalysisState> previousStates = branchAnalysisStateIndex.updateBranchAnalysisStates(
					branchesToUpdateState, finishedCommits, unfinishedCommits, firstPreAnnouncedCommits, completedJob);
			for (Map.Entry<String, EAnalysisState> previousState : previousStates.entrySet()) {
				progress.notifyBranchAnalysisStateChange(previousState.getKey(), previousState.getValue(),
						branchAnalysisStateIndex.getAnalysisState(previousState.getKey()).getState());
			}
		}
	}

	/** Determine branches for which the state needs to be updated. */
	private Set<String> calculateChangedBranches(List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits) {
		Set<String> branchesToUpdate = new HashSet<>();
		branchesToUpdate.addAll(CollectionUtils.map(finishedCommits, CommitDescriptor::getBranchName));

		// Example: previous unfinished {(main,10)}, current {(main,10),(dev,5)} gives the
		// difference {(dev,5)}, so only dev is added. Commits that merely disappeared are not
		// found by this difference.
		branchesToUpdate.addAll(getBranchesOfDifferenceSet(firstPreAnnouncedCommits, previousFirstPreAnnouncedCommits));
		branchesToUpdate.addAll(getBranchesOfDifferenceSet(unfinishedCommits, previousUnfinishedCommits));

		previousFirstPreAnnouncedCommits = firstPreAnnouncedCommits;
		previousUnfinishedCommits = unfinishedCommits;

		return branchesToUpdate;
	}

	/**
	 * Returns the branch of each commit in currentCommits that is absent from previousCommits.
	 */
	private static List<String> getBranchesOfDifferenceSet(Collection<CommitDescriptor> currentCommits,
			Collection<CommitDescriptor> previousCommits) {
		return CollectionUtils.map(CollectionUtils.differenceSet(currentCommits, previousCommits),
				CommitDescriptor::getBranchName);
	}
}
