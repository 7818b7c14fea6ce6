package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Holds jobs which are scheduled and ready to execute, including pre-announcements for not-yet-scheduled commits. The
 * {@link JobQueue} keeps a set of {@link DurableSet durable sets} as a backup, which is restored during the construction.
 */
public class JobQueue extends JobStoreBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared fallback for branches without pre-announcements; callers get this one instance, so
	 * adding to it would leak into every such lookup.
	 */
	private static final SortedSet<Long> EMPTY_SORTED_SET = new TreeSet<>();
	private final DurableSet<CommitDescriptor> schedulingPreAnnouncements;
	/**
	 * Derived index of schedulingPreAnnouncements: branch name to sorted timestamps. It is not
	 * persisted and must be kept in step with the durable set on every change.
	 */
	private Map<String, SortedSet<Long>> preAnnouncementsByBranch;

	private final CommitDescriptorIndex commitDescriptorIndex;
	private final TriggerCache triggerCache;

	/** The jobs, which are currently in the assigned state */
	private final AssignedJobs assignedJobs;

	/** Constructor loading job queue from index. */
	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs) throws StorageException {
		// The durable set is named after the class, so the queue's jobs are restored from the
		// progress index when this constructor runs.
		super(progressIndex.createLocalDurableSet(JobQueue.class.getSimpleName()));
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;
		schedulingPreAnnouncements = progressIndex.createLocalDurableSet("pre-announcements");
		// Rebuilds the branch index from the restored durable set, since only the set survives a
		// restart.
		rebuildPreannouncementsByBranch();
	}

	private void rebuildPreannouncementsByBranch() {
		// Each branch maps to a TreeSet, so first() and headSet() in the other methods see
		// timestamps in ascending order.
		preAnnouncementsByBranch = schedulingPreAnnouncements.stream().collect(Collectors.groupingBy(
				CommitDescriptor::getBranchName, Collectors.mapping(CommitDescriptor::getTimestamp, Collectors.toCollection(TreeSet::new))));
	}

	/** Constructor generating in-memory view on job queue. */
	private JobQueue(JobQueue baseQueue, List<ScheduledJob> containedJobs) throws StorageException {
		// A throwaway in-memory store backs the view's job set, so inserts here never touch the
		// persisted queue.
		super(new ProjectAnalysisProgressIndex(new InMemoryStore()).createLocalDurableSet("ignored"));

		this.commitDescriptorIndex = baseQueue.commitDescriptorIndex;
		this.triggerCache = baseQueue.triggerCache;
		this.assignedJobs = baseQueue.assignedJobs;
		// The view shares, rather than copies, the pre-announcement structures of the base queue,
		// so discarding through the view also changes the base queue.
		this.schedulingPreAnnouncements = baseQueue.schedulingPreAnnouncements;
		this.preAnnouncementsByBranch = baseQueue.preAnnouncementsByBranch;

		for (ScheduledJob job : containedJobs) {
			// Calls the base method directly, which bypasses the public override.
			super.insertJob(job);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void insertJob(ScheduledJob job) {
		super.insertJob(job);
	}

	/** Inserts the given scheduling pre-announcements. */
	public void insertPreAnnouncements(List<CommitDescriptor> preAnnouncements) {
		for (CommitDescriptor commit : preAnnouncements) {
			// The branch index is updated only when the durable set reports a new entry, so
			// duplicates do not disturb the two structures' agreement.
			if (schedulingPreAnnouncements.add(commit)) {
				preAnnouncementsByBranch.computeIfAbsent(commit.getBranchName(), x -> new TreeSet<>())
						.add(commit.getTimestamp());
			}
		}
	}

	/** @return the first pre-announced commits for each branch. */
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		// Empty timestamp sets are filtered out because first() throws on an empty SortedSet.
		return preAnnouncementsByBranch.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
				.map(entry -> new CommitDescriptor(entry.getKey(), entry.getValue().first())).collect(Collectors.toList());
	}

	/** 
	 * Extracts the best assignable job and removes it from the queue.
	 * 
	 * This method also discards all pre-announcements on the branch of the job's scheduling commit up to and
	 * including that commit.
	 */
	public ScheduledJob extractNextAssignableJob(boolean isDeleting) throws StorageException, TriggerCompilationException {
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, this, triggerCache,
				commitDescriptorIndex, isDeleting);
		ScheduledJob bestJob = jobFinder.findBestAssignableJob();
		if (bestJob != null) {
			// Removal comes before discarding pre-announcements; a null result leaves both the
			// queue and the pre-announcements unchanged.
			removeJob(bestJob);
			discardPreAnnouncements(bestJob.getSchedulingCommit());
		}
		return bestJob;
	}

	/**
	 * This method removes pre-announcements which are less than or equal to the commit and updates the
	 * respective data structures.
	 */
	private void discardPreAnnouncements(CommitDescriptor commit) {
		if (commit == null) {
			return;
		}
		String branchName = commit.getBranchName();
		SortedSet<Long> timestamps = preAnnouncementsByBranch.get(branchName);
		if (timestamps == null) {
			return;
		}
		// headSet is exclusive, so timestamp + 1 includes the commit itself; a commit at 500
		// discards announcements at 500 and below, but not 501.
		SortedSet<Long> headSet = timestamps.headSet(commit.getTimestamp() + 1);
		// The durable entries are removed first, while the view still lists them; clearing the
		// view also removes them from the backing TreeSet.
		for (Long timestamp : headSet) {
			schedulingPreAnnouncements.remove(new CommitDescriptor(branchName, timestamp));
		}
		headSet.clear();
		// Empty branches are dropped so the map only holds branches with pending announcements.
		if (timestamps.isEmpty()) {
			preAnnouncementsByBranch.remove(branchName);
		}
	}

	/**
	 * Attempts to extend an existing, scheduled (but not yet assigned) job with a new input.
	 *
	 * @return {@code true}, if an appropriate job was found and could be extended, or
	 *         {@code false} otherwise.
	 */
	public boolean assignDeltaToExistingJob(AnalysisTrigger trigger, String store, long deltaId,
			CommitDescriptor outputCommit, DurableIdGenerator idGenerator) throws StorageException {
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");
		Collection<ScheduledJob> jobs = getJobsForCommit(outputCommit);
		for (ScheduledJob existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
			// A matching job takes the delta if its trigger merges input deltas, or if it has no
			// delta yet for this store, so a non-merging trigger gets at most one delta per store.
			if (triggerMatches && (trigger.isMergeInputDeltas() || existingJob.getInputDeltaIdsForStore(store).isEmpty())) {
				// remove & insert, as extending yields a new job instance
				removeJob(existingJob);
				// Jobs are keyed by value in the sets, so the old instance is removed before the
				// extended copy, which has a new id, is inserted.
				insertJob(existingJob.extendInptDelta(idGenerator.getNextId(), store, deltaId));
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes scheduled jobs according to rollback semantics. Jobs that have been scheduled within
	 * the period to be rolled back will be discarded unless they are exempt from rolling back.
	 * 
	 * @param preserveCommit
	 *            if {@code null}, all jobs and pre-announcements are discarded.
	 * 
	 * @return the ids of the deltas which are only referenced by discarded jobs. 
	 */
	public Set<Long> discardScheduledJobs(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch) {
		List<ScheduledJob> jobsToPreserve = new ArrayList<>();
		Set<Long> discardDeltaIds = new HashSet<>();
		Set<Long> preserveDeltaIds = new HashSet<>();
		for (ScheduledJob job : getAllJobs()) {
			boolean preserveJob = false;
			if (preserveCommit != null) {
				try {
					ITrigger trigger = triggerCache.getTrigger(job);
					// A job is kept if its trigger is exempt, it has no scheduling commit, or its
					// timestamp is at or before the branch's cut-off; branches missing from the
					// map use Long.MAX_VALUE, so they keep all their jobs.
					preserveJob = trigger.preserveInCaseOfRollback() ||
							job.getSchedulingCommit() == null ||
							job.getSchedulingCommit().getTimestamp() <= timestampForBranch.getOrDefault(
									job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
				} catch (TriggerCompilationException e) {
					// If the trigger cannot be obtained, preserveJob stays false and the job is
					// discarded.
					LOGGER.error("Failed to obtain trigger " + job.getTriggerName() + " for job " + job
							+ " during discarding of jobs. Discarding corresponding job.", e);
				}
			}

			if (preserveJob) {
				jobsToPreserve.add(job);
				preserveDeltaIds.addAll(job.getInputDeltaIds());
			} else {
				discardDeltaIds.addAll(job.getInputDeltaIds());
			}
		}
		
		rollbackPreAnnouncements(preserveCommit, timestampForBranch);

		// Clearing and reinserting the kept jobs rebuilds the secondary indexes and reference
		// counts from scratch.
		clear();

		jobsToPreserve.forEach(this::insertJob);
		
		// A delta used by any kept job is not reported, even if discarded jobs also used it.
		discardDeltaIds.removeAll(preserveDeltaIds);
		return discardDeltaIds;
	}

	/** 
	 * Discards those pre-announcements that are rolled back
	 * 
	 * @param preserveCommit
	 *            if {@code null}, all pre-announcements are discarded.
	 */
	private void rollbackPreAnnouncements(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch) {
		if (preserveCommit == null) {
			schedulingPreAnnouncements.clear();
			preAnnouncementsByBranch.clear();
			return;
		}

		// Iterates over a copy because entries are removed from the durable set during the loop.
		for (CommitDescriptor commit : new ArrayList<>(schedulingPreAnnouncements)) {
			Long cutOffTimestamp = timestampForBranch.get(commit.getBranchName());
			// Only announcements strictly after the cut-off are rolled back; branches without a
			// cut-off keep all of theirs, matching the job rule above.
			if (cutOffTimestamp != null && cutOffTimestamp < commit.getTimestamp()) {
				schedulingPreAnnouncements.remove(commit);
			}
		}
		// A full rebuild is simpler than editing each branch's TreeSet after arbitrary removals.
		rebuildPreannouncementsByBranch();
	}

	/** @return all scheduling pre-announcements for the given branch */
	/* package */ SortedSet<Long> getSchedulingPreAnnouncements(String branchName) {
		return preAnnouncementsByBranch.getOrDefault(branchName, EMPTY_SORTED_SET);
	}

	/**
	 * Creates an in-memory view of the job queue containing only the given jobs.
	 */
	/* package */JobQueue createFilteredView(List<ScheduledJob> containedJobs) throws StorageException {
		return new JobQueue(this, containedJobs);
	}
}
