package org.solmerio.engine.index.run.scheduling;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.JobDescriptor;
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
		// The job descriptor is the only mandatory argument.
		Preconditions.checkNotNull(job, "Scheduled job must have a job.");

		this.id = id;
		this.job = job;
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
		ScheduledJob extendedJob = new ScheduledJob(newJobId, job, requiredDeltas);
		extendedJob.inputDeltas.addAll(inputDeltas);
		// Appends without checking for an existing entry for the store, so a store may carry
		// several deltas.
		extendedJob.inputDeltas.add(store, deltaId);
		return extendedJob;
	}
}
