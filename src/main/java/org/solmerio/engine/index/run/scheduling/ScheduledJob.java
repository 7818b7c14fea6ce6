package org.solmerio.engine.index.run.scheduling;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.analysis.configuration.TriggerId;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Represents a job that is scheduled for execution on a {@link Worker}.
 * <p>
 * This class is completely passive, as all interaction happens in {@link
 * SchedulingHelper}.
 */
public class ScheduledJob implements Serializable {

	/** Required for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Unique id of the scheduled job within the engine. Ids are generated via
	 * the {@link DurableIdGenerator}.
	 */
	private final long id;

	/** The descriptor of the work to be done. */
	private final JobDescriptor job;

	/** The concrete commits that are used as input for the trigger. */
	private final PairList<String, Long> inputDeltas;

	/**
	 * Names of repositories that require a delta linking them to the scheduling
	 * commit.
	 */
	private final Set<String> requiredDeltas;

	/** The virtual stores (store name and virtual store id) that the job uses. */
	private final PairList<String, Long> virtualStores = new PairList<>();

	/** The earliest time (in milliseconds) at which the job may run. */
	private final long earliestScheduleTimestamp;

	/** How often the job was rescheduled (after it requested a reschedule). */
	private final int retryCount;

	/** Constructor. */
	public ScheduledJob(long id, JobDescriptor job) {
		// A null for required deltas or input deltas is treated as empty.
		this(id, job, null);
	}

	/** Constructor. */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas) {
		this(id, job, requiredDeltas, null);
	}

	/** Constructor. */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
			PairList<String, Long> inputDeltas) {
		this(id, job, requiredDeltas, inputDeltas, null, 0, 0);
	}

	/** Constructor. */
	public ScheduledJob(long id, JobDescriptor job, Collection<String> requiredDeltas,
			PairList<String, Long> inputDeltas, PairList<String, Long> virtualStores, long earliestScheduleTimestamp,
			int retryCount) {
		// The job descriptor is the only mandatory argument.
		Preconditions.checkNotNull(job, "Scheduled job must have a job.");

		this.id = id;
		this.job = job;
		this.earliestScheduleTimestamp = earliestScheduleTimestamp;
		this.retryCount = retryCount;
		if (virtualStores != null) {
			this.virtualStores.addAll(virtualStores);
		}
		// Input deltas are copied so later changes to the caller's list do not reach this job.
		this.inputDeltas = new PairList<>();
		if (inputDeltas != null) {
			this.inputDeltas.addAll(inputDeltas);
		}

		if (requiredDeltas == null) {
			this.requiredDeltas = new HashSet<>();
		} else {
			// Copies into a set, so duplicate repository names collapse.
			this.requiredDeltas = new HashSet<>(requiredDeltas);
		}
	}

	/** Returns the {@link JobDescriptor} of this scheduled job. */
	public JobDescriptor getJob() {
		return job;
	}

	/** Convenience method. */
	public CommitDescriptor getSchedulingCommit() {
		return job.getSchedulingCommit();
	}

	/** Convenience method. */
	public CommitDescriptor getSchedulingCommitDescriptor() {
		return job.getSchedulingCommitDescriptor();
	}

	/** Convenience method. */
	public TriggerId<?> getTriggerId() {
		return job.getTriggerId();
	}

	/** Returns the unique id of the scheduled job. */
	public long getId() {
		return id;
	}

	/** Returns the earliest time (in milliseconds) at which the job may run. */
	public long getEarliestScheduleTimestamp() {
		return earliestScheduleTimestamp;
	}

	/** Returns the earliest time at which the job may run. */
	public Instant getEarliestScheduleTime() {
		return Instant.ofEpochMilli(earliestScheduleTimestamp);
	}

	/** Returns how often the job was rescheduled. */
	public int getRetryCount() {
		return retryCount;
	}

	/** Returns the virtual stores (store name and virtual store id) that the job uses. */
	public PairList<String, Long> getVirtualStores() {
		return new PairList<>(virtualStores);
	}

	/**
	 * Returns a copy of the given job (with the same id, deltas and virtual stores) that may run the given number of
	 * seconds from now on and has the given retry count.
	 */
	public static ScheduledJob copyWithRescheduleUpdate(ScheduledJob job, int delaySeconds, int retryCount) {
		return new ScheduledJob(job.id, job.job, job.requiredDeltas, job.inputDeltas, job.virtualStores,
				System.currentTimeMillis() + delaySeconds * 1000L, retryCount);
	}

	/**
	 * Returns the list of additional repositories from which a commit has to be
	 * present along with this job. These are the repositories that only contain
	 * invisible dependencies for the scheduled job.
	 */
	public UnmodifiableSet<String> getRequiredDeltas() {
		return CollectionUtils.asUnmodifiable(requiredDeltas);
	}

	/** Convenience method. */
	public String getProjectName() {
		return job.getProjectName();
	}

	/** Convenience method. */
	public String getTriggerName() {
		return job.getTriggerName();
	}

	/** Returns the delta ids needed by this job in the given store. */
	public List<Long> getInputDeltaIdsForStore(String storeName) {
		List<Long> result = new ArrayList<>();

		// A store can appear several times, so all of its delta ids are collected in insertion
		// order.
		for (int i = 0; i < inputDeltas.size(); i++) {
			if (inputDeltas.getFirst(i).equals(storeName)) {
				result.add(inputDeltas.getSecond(i));
			}
		}

		return result;
	}

	/**
	 * Returns the names of the stores for which this job has an input delta.
	 */
	public List<String> getInputDeltaStoreNames() {
		return inputDeltas.extractFirstList();
	}

	/** Returns all input delta ids for this job. */
	public UnmodifiableCollection<Long> getInputDeltaIds() {
		return CollectionUtils.asUnmodifiable(inputDeltas.extractSecondList());
	}

	/** Returns the deltas used by this job. */
	public PairList<String, Long> getInputDeltas() {
		// Returns a copy so callers cannot change this job's inputs.
		return new PairList<>(inputDeltas);
	}

	/**
	 * Returns a string representing this job. The string consists of the id
	 * and the job descriptor. This method should <b>only be used for debug
	 * purposes</b>.
	 */
	@Override
	public String toString() {
		return id + ":" + job;
	}

	@Override
	public boolean equals(Object other) {
		// Identity is the id alone: two jobs with equal ids are equal even with different
		// descriptors or deltas.
		return other instanceof ScheduledJob && ((ScheduledJob) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	/**
	 * Convenience method to create a new job from this one, copying all
	 * required and visible inputs, but adding one visible delta.
	 *
	 * @param newJobId
	 *            the id for the new job.
	 * @param store
	 *            the store for which the new visible input is present.
	 * @param deltaId
	 *            the delta id of the new visible input.
	 */
	public ScheduledJob extendInptDelta(long newJobId, String store, long deltaId) {
		// The new job shares the descriptor and gets its own copy of the required deltas; the
		// input deltas are copied and then extended by one entry.
		ScheduledJob extendedJob = new ScheduledJob(newJobId, job, requiredDeltas, null, virtualStores,
				earliestScheduleTimestamp, retryCount);
		extendedJob.inputDeltas.addAll(inputDeltas);
		// Appends without checking for an existing entry for the store, so a store may carry
		// several deltas.
		extendedJob.inputDeltas.add(store, deltaId);
		return extendedJob;
	}
}
