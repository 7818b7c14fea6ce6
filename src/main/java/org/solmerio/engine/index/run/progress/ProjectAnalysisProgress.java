package org.solmerio.engine.index.run.progress;

import com.melnevo.core.runtime.api.progress.IBranchAnalysisStateChangeListener;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateBase;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Tracks and maintains the overall progress of an analysis. */
public class ProjectAnalysisProgress {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Represents a conflict between a given commit and a scheduled trigger. */
	public static class ConflictInfo {

		/** The commit that caused the conflict. */
		private final CommitDescriptor conflictCommit;

		/** Details on the conflict. */
		private final String conflictDetails;

		/** The id of the rollback that resolves the conflict. */
		private UUID rollbackId = UUID.randomUUID();

		/** Constructor. */
		public ConflictInfo(CommitDescriptor conflictCommit, String conflictDetails) {
			this.conflictCommit = conflictCommit;
			this.conflictDetails = conflictDetails;
		}

		/** Returns the id of the rollback that resolves the conflict. */
		public UUID getRollbackId() {
			return rollbackId;
		}

		/** Returns the conflict commit. */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}

		/** Returns the conflict details. */
		public String getConflictDetails() {
			return conflictDetails;
		}
	}

	/** The current state of the analysis. */
	private EAnalysisState analysisState = EAnalysisState.INITIAL_ANALYSIS;

	/** Amount of work done yet for a given commit. */
	private final DurableCounterSet<CommitDescriptor> workDone;

	/** Amount of work open for a given commit. */
	private final DurableCounterSet<CommitDescriptor> workOpen;

	/**
	 * Collection of open commits for which no cost should be considered, i.e.
	 * commits of jobs without a scheduling commit or of periodic triggers.
	 */
	private final Set<CommitDescriptor> openCostIgnoredCommits;

	/**
	 * Keeps track of the written stores by time stamp per branch.
	 * <p>
	 * This is used to determine whether a trigger is potentially in conflict
	 * with commits due to write sets.
	 */
	private final Map<String, BranchAnalysisState> branchAnalysisStates;

	/** The index used to store the performance metrics. */
	private final PerformanceIndexBase performanceIndex;

	/** The index used to store the analysis progess. */
	private final AnalysisProgressIndexBase progressIndex;

	/** The id of the project. */
	private final InternalProjectId projectId;

	/** The index layer containing the project. */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndexBase, AnalysisProgressIndexBase progressIndex,
			InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		this.performanceIndex = performanceIndexBase;
		this.progressIndex = progressIndex;
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		// The stored state wins over the field default, so a restarted process resumes in the
		// phase it had reached rather than starting over in the initial analysis.
		this.analysisState = this.progressIndex.getAnalysisState();
		if (this.analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			// A state change is recorded only for the initial phase here; later phases are
			// recorded when setAnalysisState moves forward.
			this.performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
		}
		// The names passed to the index identify the durable collections, so renaming one would
		// lose the stored contents after a restart.
		this.openCostIgnoredCommits = this.progressIndex
				.createLocalDurableSet("openCostIgnoredCommits");
		this.workDone = this.progressIndex.createLocalDurableCounterSet("workDone");
		this.workOpen = this.progressIndex.createLocalDurableCounterSet("workOpen");
		this.branchAnalysisStates = new HashMap<>();
		this.progressIndex.loadAllBranchAnalysisStates().forEach((branchName, state) -> {
			if (state instanceof BranchAnalysisState branchAnalysisState) {
				branchAnalysisStates.put(branchName, branchAnalysisState);
			}
		});
	}

	/** Returns the current state of the analysis. */
	public EAnalysisState getAnalysisState() {
		return analysisState;
	}

	/** Sets the state of the analysis. */
	public void setAnalysisState(EAnalysisState analysisState) throws StorageException {
		// Only forward moves by enum ordinal are recorded as state changes in the performance
		// index; a move back to an earlier state is persisted but not logged there.
		if (analysisState.ordinal() > this.analysisState.ordinal()) {
			performanceIndex.setStateChange(analysisState);
		}

		// Writing to the progress index only when the state differs avoids a store write on every
		// repeated call.
		if (this.analysisState != analysisState) {
			this.analysisState = analysisState;
			progressIndex.setAnalysisState(analysisState);
		}
	}

	/**
	 * Updates the progress based on the job that is completed.
	 *
	 * @param job
	 *            the job that is completed.
	 * @param trigger
	 *            the trigger that corresponds with the job.
	 * @param jobQueue
	 *            the queue of jobs to be scheduled. This is used to determine
	 *            whether there is no longer a trigger for a specified
	 *            timestamp, in which case the timestamp can be discarded.
	 * @param assignedJobs
	 *            the jobs assigned to worker nodes. This is used to determine
	 *            whether there is no longer a trigger for a specified
	 *            timestamp, in which case the timestamp can be discarded.
	 */
	public void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger, JobQueue jobQueue,
			AssignedJobs assignedJobs) throws StorageException {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		// Jobs without a scheduling commit and periodic jobs never added to workOpen, so
		// subtracting for them would drive the counters negative.
		if (isJobIgnoredForCost(job, trigger)) {
			// A periodic job may still carry a commit; it is remembered so that
			// updateOpenAndDoneWork can report it as finished.
			if (schedulingCommit != null) {
				openCostIgnoredCommits.add(schedulingCommit);
			}
		} else {
			// Done work grows by this job's own cost while open work shrinks by the overall cost
			// added in updateProgress, so the two must come from the same trigger.
			workDone.inc(schedulingCommit, trigger.getExpectedCost().getCost());
			workOpen.inc(schedulingCommit, -trigger.getExpectedOverallCost());
		}
		discardUnusedTimestamps(jobQueue, assignedJobs);
	}

	/**
	 * Discards timestamps that are no longer used by any queued or assigned
	 * job.
	 * <p>
	 * For each branch, only the timestamps of the scheduling commits of queued
	 * and assigned jobs are kept, together with the latest known timestamp.
	 * Branches without any used timestamp are left untouched. Changed branch
	 * states are stored in the progress index.
	 */
	private void discardUnusedTimestamps(JobQueue jobQueue, AssignedJobs assignedJobs) throws StorageException {
		SetMap<String, Long> usedTimestamps = new SetMap<>();
		// The set holds timestamps of both assigned and queued jobs, since a timestamp may be
		// dropped only when no job in either place still needs it.
		insertCommits(assignedJobs.getAllNonNullSchedulingCommits(), usedTimestamps);
		insertCommits(jobQueue.getAllNonNullSchedulingCommits(), usedTimestamps);
		for (String branchName : branchAnalysisStates.keySet()) {
			BranchAnalysisState branchAnalysisState = branchAnalysisStates.get(branchName);
			// A branch that no job uses is skipped rather than cleared, so its history stays until
			// some job on that branch appears.
			if (branchAnalysisState != null && usedTimestamps.containsCollection(branchName)
					&& branchAnalysisState.discardUnusedTimestamps(usedTimestamps.getCollection(branchName))) {
				progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
			}
		}
	}

	/** Inserts the commits into the set of used timestamps. */
	private static void insertCommits(Collection<CommitDescriptor> commits, SetMap<String, Long> usedTimestamps) {
		for (CommitDescriptor commit : commits) {
			usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
	}

	/** Returns whether the job should be ignored for cost. */
	private static boolean isJobIgnoredForCost(JobDescriptor job, ITrigger trigger) {
		// Scheduling and completion must decide this identically, otherwise open work is added
		// without being removed or removed without being added.
		return job.getSchedulingCommit() == null || trigger.isPeriodic();
	}

	/**
	 * Updates the progress based on the job that is scheduled for the trigger.
	 *
	 * @param job
	 *            the job that is scheduled.
	 * @param trigger
	 *            the trigger that corresponds with the job.
	 */
	public void updateProgress(JobDescriptor job, ITrigger trigger) {
		if (!isJobIgnoredForCost(job, trigger)) {
			workOpen.inc(job.getSchedulingCommit(), trigger.getExpectedOverallCost());
		}
	}

	/**
	 * Updates open/done work for current {@link #workOpen} and the given open
	 * commits. This is necessary to clean up obsolete entries from
	 * {@link #workDone} and {@link #workOpen}.
	 *
	 * @return The list of commits that are not open anymore.
	 */
	public List<CommitDescriptor> updateOpenAndDoneWork(Set<CommitDescriptor> unfinishedCommits,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport) throws StorageException {
		List<CommitDescriptor> finishedCommits = new ArrayList<>();
		// The keys are copied first because entries are removed from workOpen inside the loop.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			if (unfinishedCommits.contains(commit)) {
				continue;
			}

			workOpen.remove(commit);
			workDone.remove(commit);
			completedRevisionSupport.reportCompletedRevision();
			// The first commit that finishes ends the initial analysis and moves the project into
			// history analysis.
			if (getAnalysisState() == EAnalysisState.INITIAL_ANALYSIS) {
				setAnalysisState(EAnalysisState.HISTORY_ANALYSIS);
			}
			finishedCommits.add(commit);
			notifyProgressListeners(commit);
		}

		// Cost-ignored commits count as finished too, so one commit can appear twice in the result
		// if it is also in workOpen.
		openCostIgnoredCommits.removeIf(commit -> {
			if (unfinishedCommits.contains(commit)) {
				return false;
			}
			finishedCommits.add(commit);
			return true;
		});
		publishProgressToIndex();

		return finishedCommits;
	}

	/** Tells the {@link IProjectAnalysisProgressListener}s that the analysis of the given commit completed. */
	private void notifyProgressListeners(CommitDescriptor completedCommit) {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return;
		}
		for (Class<? extends IProjectAnalysisProgressListener> listenerClass : ClassIndexReader
				.getConcreteSubclasses(IProjectAnalysisProgressListener.class)) {
			try {
				listenerClass.getConstructor().newInstance().reportCompletedRevision(analysisState, completedCommit,
						indexLayer.openProjectStorageSystem(projectId),
						indexLayer.resolveToPrimaryPublicProjectId(projectId));
			} catch (ReflectiveOperationException | StorageException | RuntimeException e) {
				LOGGER.error("Progress listener " + listenerClass.getName() + " failed for project " + projectId
						+ ": " + e.getMessage(), e);
			}
		}
	}

	/** Tells the {@link IBranchAnalysisStateChangeListener}s that the analysis state of the given branch changed. */
	public void notifyBranchAnalysisStateChange(String branchName, @Nullable EAnalysisState previousState,
			EAnalysisState newState) {
		for (Class<? extends IBranchAnalysisStateChangeListener> listenerClass : ClassIndexReader
				.getConcreteSubclasses(IBranchAnalysisStateChangeListener.class)) {
			try {
				listenerClass.getConstructor().newInstance().onBranchAnalysisStateChange(branchName, previousState,
						newState, new IBranchAnalysisStateChangeListener.ProjectContext(projectId, indexLayer));
			} catch (ReflectiveOperationException | RuntimeException e) {
				LOGGER.error("Branch state listener " + listenerClass.getName() + " failed for project " + projectId
						+ ": " + e.getMessage(), e);
			}
		}
	}

	/** Publishes the progress to the index. */
	private void publishProgressToIndex() throws StorageException {
		List<RevisionAnalysisProgress> progressForOpenCommits = CollectionUtils.map(workOpen.getKeys(),
				commit -> new RevisionAnalysisProgress(commit, workDone.getValue(commit), workOpen.getValue(commit)));
		// The branch states are passed as their toString form, which lists written stores by
		// timestamp.
		progressIndex.setProgress(progressForOpenCommits, branchAnalysisStates.toString());
	}

	/** Discards the progress for the given branch after the given timestamp. */
	public void discardFutureProgress(String branchName, long timestamp) throws StorageException {
		BranchAnalysisState branchAnalysisState = getBranchAnalysisState(branchName);
		if (branchAnalysisState.discardFutureProgress(timestamp)) {
			progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
		}
	}

	/**
	 * Updates the effective written stores based on the new commit's written
	 * stores.
	 *
	 * @param commit
	 *            the commit that is indexed.
	 * @param writeStores
	 *            the writable stores of the revision.
	 * @param job
	 *            the job writing the stores.
	 */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores, ScheduledJob job)
			throws StorageException {
		if (commit == null)
			return;

		BranchAnalysisState branchAnalysisState = getBranchAnalysisState(commit);
		if (branchAnalysisState.updateWrittenStores(commit.getTimestamp(), writeStores)) {
			progressIndex.storeBranchAnalysisState(commit.getBranchName(), branchAnalysisState);
		}
	}

	/** Returns the branch analysis state for the given commit. */
	private BranchAnalysisState getBranchAnalysisState(CommitDescriptor commit) {
		return getBranchAnalysisState(commit.getBranchName());
	}

	/** Returns the branch analysis state for the given branch name. */
	private BranchAnalysisState getBranchAnalysisState(String branchName) {
		// An unknown branch gets an empty state that is kept in the map but not persisted until it
		// changes.
		return branchAnalysisStates.computeIfAbsent(branchName, x -> new BranchAnalysisState());
	}

	/**
	 * Returns whether the scheduling commit would be potentially superseded by
	 * another commit on the same branch. If a superseding commit exists the
	 * conflict with the given commit is returned.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores, boolean isPrivilegedTrigger, @Nullable UUID rollbackId,
			CommitChildrenIndex commitChildrenIndex) {
		if (schedulingCommit == null)
			return Optional.empty();

		Optional<ConflictInfo> conflictInfo = getBranchAnalysisState(schedulingCommit).getConflictInfo(
				schedulingCommit, transitiveWriteStores, isPrivilegedTrigger);
		// A job scheduled by a rollback continues that rollback.
		if (rollbackId != null) {
			conflictInfo.ifPresent(info -> info.rollbackId = rollbackId);
		}
		return conflictInfo;
	}

	/** The analysis state for a branch. */
	/* package */ static class BranchAnalysisState extends BranchAnalysisStateBase<TreeMap<Long, Set<String>>> {

		private static final long serialVersionUID = 1L;

		/** The commit timestamps with their written stores as values. */
		private final SortedMap<Long, Set<String>> writtenStoresByTimestamp = getState();

		/** Constructor. */
		BranchAnalysisState() {
			super(new TreeMap<>());
		}

		/**
		 * The timestamp up to and including which scheduling commits are
		 * reported as conflicting.
		 */
		private long completionBoundaryTimestamp = 0;

		/** Updates the effective stores and returns whether there was a change. */
		public boolean updateWrittenStores(long timestamp, Set<String> writeStores) {
			// The result is false when every store was already recorded, which saves a store
			// write.
			return writtenStoresByTimestamp.computeIfAbsent(timestamp, x -> new HashSet<>()).addAll(writeStores);
		}

		/** Discards the progress after the given timestamp. */
		public boolean discardFutureProgress(long limitTimestamp) {
			boolean changed = writtenStoresByTimestamp.keySet().removeIf(timestamp -> timestamp > limitTimestamp);

			// The boundary only moves backwards. With a limit of 50 and a boundary of 80, the
			// boundary becomes 49, so commits at 50 no longer conflict; a boundary of 30 stays at
			// 30.
			long newBoundaryTimestamp = Math.min(completionBoundaryTimestamp, limitTimestamp - 1);
			if (completionBoundaryTimestamp != newBoundaryTimestamp) {
				completionBoundaryTimestamp = newBoundaryTimestamp;
				changed = true;
			}

			return changed;
		}

		/**
		 * @see ProjectAnalysisProgress#getPotentialConflictInfo(CommitDescriptor,
		 *      Set, boolean)
		 */
		public Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
				Set<String> transitiveWriteStores, boolean isPrivilegedTrigger) {

			// Keys come in ascending order, so the first later commit with overlap is reported,
			// which is the earliest conflicting one.
			for (Long l : writtenStoresByTimestamp.keySet()) {
				long timestamp = l;

				Set<String> writeIntersection = CollectionUtils.intersectionSet(writtenStoresByTimestamp.get(timestamp),
						transitiveWriteStores);
				// A privileged trigger conflicts with any later commit on the branch, whatever
				// stores it writes.
				boolean hasWriteOverlap = isPrivilegedTrigger || !writeIntersection.isEmpty();

				/*
				 * Identify whether there are any commits after the scheduling commit
				 * which either use privileged triggers or overlapping stores.
				 */
				if (timestamp > schedulingCommit.getTimestamp() && hasWriteOverlap) {
					String conflictDetails;
					if (isPrivilegedTrigger) {
						conflictDetails = "Conflict due to privileged trigger.";
					} else {
						conflictDetails = "Conflict due to write overlap: " + writeIntersection;
					}
					return Optional
							.of(new ConflictInfo(
									new CommitDescriptor(schedulingCommit.getBranchName(), timestamp),
									conflictDetails));
				}
			}

			/*
			 * Identify whether the scheduling commit is at or before the
			 * completion boundary.
			 */
			if (schedulingCommit.getTimestamp() <= completionBoundaryTimestamp) {
				return Optional.of(new ConflictInfo(
						new CommitDescriptor(schedulingCommit.getBranchName(), completionBoundaryTimestamp),
						"Scheduling timestamp " + schedulingCommit.getTimestamp()
								+ " is less or equal to completion boundary timestamp "
								+ completionBoundaryTimestamp));
			}

			return Optional.empty();
		}

		/**
		 * Discards unused timestamps and moves the completion boundary to just
		 * before the earliest remaining timestamp.
		 *
		 * @param usedTimestamps
		 *            the timestamps that are used. The latest known timestamp
		 *            is added to this set.
		 */
		private boolean discardUnusedTimestamps(Set<Long> usedTimestamps) {
			if (writtenStoresByTimestamp.isEmpty()) {
				return false;
			}

			// The newest timestamp is always kept, so the map never becomes empty here and
			// firstKey below cannot throw. This also adds it to the caller's set.
			Long maxTimestamp = writtenStoresByTimestamp.lastKey();
			usedTimestamps.add(maxTimestamp);
			boolean changed = writtenStoresByTimestamp.keySet().retainAll(usedTimestamps);
			// The boundary sits just below the oldest remaining timestamp. If 10, 20 and 30
			// remain, it becomes 9.
			if (completionBoundaryTimestamp != writtenStoresByTimestamp.firstKey() - 1) {
				completionBoundaryTimestamp = writtenStoresByTimestamp.firstKey() - 1;
				changed = true;
			}
			return changed;
		}

		@Override
		public String toString() {
			return writtenStoresByTimestamp.toString();
		}

	}
}
