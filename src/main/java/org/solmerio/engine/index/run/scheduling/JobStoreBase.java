package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import com.melnevo.core.analysis.configuration.TriggerId;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Contains shared functionality for job stores.
 */
public abstract class JobStoreBase {

	/**
	 * Comparator used for ordering scheduling commits: null first, then precommit commits before regular ones, each
	 * ordered by timestamp and branch name.
	 */
	private static final Comparator<CommitDescriptor> PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR = Comparator
			.nullsFirst(Comparator.comparingInt(JobStoreBase::getPrecommitOrderingId)
					.thenComparingLong(CommitDescriptor::getTimestamp)
					.thenComparing((Function<CommitDescriptor, String>) CommitDescriptor::getBranchName));

	/** contains all jobs contained in the respective store */
	private final DurableSet<ScheduledJob> jobs;

	/** Jobs by scheduling commit. Also used for tracking order of commits. */
	private final Map<CommitDescriptor, Set<ScheduledJob>> jobsBySchedulingCommit = new TreeMap<>(
			PRECOMMIT_AWARE_BY_TIMESTAMP_COMPARATOR);

	/** Jobs by trigger */
	private final Map<String, Set<ScheduledJob>> jobsByTrigger = new HashMap<>();

	/** Reference counter containing the number of stored jobs that use a given input delta. */
	private final CounterSet<Long> deltaReferenceCount = new CounterSet<>();

	/** Reference counter containing the number of stored jobs that use a given virtual store. */
	private final CounterSet<Long> virtualStoreReferenceCount = new CounterSet<>();

	/** Constructor, which initializes additional lookup data structures */
	protected JobStoreBase(DurableSet<ScheduledJob> jobs) {
		this.jobs = jobs;
		for (ScheduledJob job : jobs) {
			// The lookup maps and reference counts are not persisted, so they are rebuilt from the
			// durable job set on construction.
			insertIntoSecondaryDataStructures(job);
		}
	}

	/** @return the number of stored jobs */
	public int size() {
		return jobs.size();
	}

	/** @return whether this store contains no jobs. */
	public boolean isEmpty() {
		return jobs.isEmpty();
	}

	/** @return all jobs stored in this store. */
	public UnmodifiableSet<ScheduledJob> getAllJobs() {
		return CollectionUtils.asUnmodifiable(jobs);
	}

	/** @return all scheduling commits referred to in this store. */
	public UnmodifiableCollection<CommitDescriptor> getOrderedCommits() {
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.keySet());
	}

	/**
	 * @return all scheduling commits referred to in this store, except for null, if any.
	 */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.keySet());
		// The TreeMap may hold a null key for jobs without a scheduling commit; nullsFirst makes
		// that legal.
		result.remove(null);
		return result;
	}

	/** Returns all jobs with the given scheduling commit. */
	public UnmodifiableCollection<ScheduledJob> getJobsForCommit(CommitDescriptor commit) {
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.getOrDefault(commit, Collections.emptySet()));
	}

	/** Returns all jobs for the given trigger. */
	public UnmodifiableCollection<ScheduledJob> getJobsForTrigger(String trigger) {
		return CollectionUtils.asUnmodifiable(jobsByTrigger.getOrDefault(trigger, Collections.emptySet()));
	}

	/** @return <code>true</code> iff the input delta with the given ID is not assigned to any stored job. */
	public boolean isUnusedDelta(long deltaId) {
		return deltaReferenceCount.getValue(deltaId) == 0;
	}

	/** Checks whether there is already a job scheduled for the given trigger on the given scheduling commit. */
	public boolean existsJobForCommit(String triggerName, CommitDescriptor commitDescriptor) {
		Set<ScheduledJob> byCommit = jobsBySchedulingCommit.getOrDefault(commitDescriptor, Collections.emptySet());
		Set<ScheduledJob> byTrigger = jobsByTrigger.getOrDefault(triggerName, Collections.emptySet());
		// Scans whichever index set is smaller; both hold the same jobs for a match, so the result
		// is the same either way.
		if (byCommit.size() < byTrigger.size()) {
			return byCommit.stream().anyMatch(job -> job.getTriggerName().equals(triggerName));
		} else {
			return byTrigger.stream().anyMatch(job -> Objects.equals(commitDescriptor, job.getSchedulingCommit()));
		}
	}

	/** Checks whether there is already a job scheduled for the given trigger on the given scheduling commit. */
	public boolean existsJobForCommit(TriggerId<?> triggerId, CommitDescriptor commitDescriptor) {
		return existsJobForCommit(triggerId.getFullName(), commitDescriptor);
	}

	/** Checks whether there is a job scheduled for the given trigger. */
	public boolean existsJobForTrigger(TriggerId<?> triggerId) {
		return existsJobForTrigger(triggerId.getFullName());
	}

	/** Checks whether there is a job scheduled for the given trigger without a scheduling commit. */
	public boolean existsJobWithoutSchedulingCommit(TriggerId<?> triggerId) {
		return existsJobForCommit(triggerId, null);
	}

	/** @return <code>true</code> iff the virtual store with the given ID is not used by any stored job. */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		return virtualStoreReferenceCount.getValue(virtualStoreId) == 0;
	}

	/** Checks whether there is a job scheduled for the given trigger name. */
	public boolean existsJobForTrigger(String triggerName) {
		return !jobsByTrigger.getOrDefault(triggerName, Collections.emptySet()).isEmpty();
	}

	/** Checks whether there is already a job scheduled for the given scheduling commit. */
	public boolean existsJobForCommit(CommitDescriptor commit) {
		return !CollectionUtils.isNullOrEmpty(jobsBySchedulingCommit.get(commit));
	}

	/** @return one of the jobs for each trigger */
	public List<ScheduledJob> getOneJobForEachTrigger() {
		List<ScheduledJob> result = new ArrayList<>();
		for (Set<ScheduledJob> jobsWithSameTrigger : jobsByTrigger.values()) {
			if (!jobsWithSameTrigger.isEmpty()) {
				result.add(CollectionUtils.getAny(jobsWithSameTrigger));
			}
		}
		return result;
	}

	/** Inserts a job into the store. */
	protected void insertJob(ScheduledJob job) {
		// Indexing only on a successful add keeps the reference counts from being incremented
		// twice for an equal job.
		if (jobs.add(job)) {
			insertIntoSecondaryDataStructures(job);
		}
	}

	/**
	 * Inserts a job into the secondary storage structures. <em>Note:</em> This method should
	 * only be called once per job instance!
	 */
	private void insertIntoSecondaryDataStructures(ScheduledJob job) {
		jobsBySchedulingCommit.computeIfAbsent(job.getSchedulingCommit(), x -> new HashSet<>()).add(job);
		jobsByTrigger.computeIfAbsent(job.getTriggerName(), x -> new HashSet<>()).add(job);
		for (long id : job.getInputDeltaIds()) {
			// The count is raised once per id that getInputDeltaIds yields, and removeJob lowers
			// it the same way.
			deltaReferenceCount.inc(id);
		}
		for (long id : job.getVirtualStores().extractSecondList()) {
			virtualStoreReferenceCount.inc(id);
		}
	}

	/** Removes a job from the store and returns whether it was stored. */
	public boolean removeJob(ScheduledJob job) {
		// Jobs not in the store are ignored, so the counts are never lowered for them.
		if (!jobs.remove(job)) {
			return false;
		}
		removeFromMap(job, job.getSchedulingCommit(), jobsBySchedulingCommit);
		removeFromMap(job, job.getTriggerName(), jobsByTrigger);

		for (long id : job.getInputDeltaIds()) {
			if (deltaReferenceCount.inc(id, -1) == 0) {
				// Entries that reach zero are dropped so that isUnusedDelta sees 0 and the counter
				// does not keep stale ids.
				deltaReferenceCount.remove(id);
			}
		}
		for (long id : job.getVirtualStores().extractSecondList()) {
			if (virtualStoreReferenceCount.inc(id, -1) == 0) {
				virtualStoreReferenceCount.remove(id);
			}
		}
		return true;
	}

	/** Removes the given job from the set stored in the given map. */
	private static <T> void removeFromMap(ScheduledJob job, T key, Map<T, Set<ScheduledJob>> jobsByKey) {
		Set<ScheduledJob> jobs = jobsByKey.get(key);
		if (jobs != null) {
			jobs.remove(job);
			if (jobs.isEmpty()) {
				// Empty sets are dropped so that getOrderedCommits lists only commits that still
				// have jobs.
				jobsByKey.remove(key);
			}
		}
	}

	/** Removes all stored jobs */
	protected void clear() {
		jobs.clear();
		jobsBySchedulingCommit.clear();
		jobsByTrigger.clear();
		deltaReferenceCount.clear();
		virtualStoreReferenceCount.clear();
	}

	/** 
	 * For the purpose of job scheduling, the commits need to be ordered such that all commits from regular
	 * branches come after all the precommit commits (and obviously, after a null commit).
	 */
	private static int getPrecommitOrderingId(CommitDescriptor commitDescriptor) {
		if (PreCommitUtils.isPrecommitBranch(commitDescriptor.getBranchName())) {
			return 1;
		} else {
			return 2;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return jobs.toString();
	}
}
