package org.solmerio.engine.index.run.worker;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndexBase;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.date.DateUtils;

/** Access to worker-related data. */
@Index(name = WorkerIndex.INDEX_NAME)
public class WorkerIndex extends DurableCollectionIndexBase implements IGlobalIndex {

	/**
	 * Name of this index.
	 */
	public static final String INDEX_NAME = "worker";

	/** C'tor. */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns access object for worker cluster statuses.
	 */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		return new WorkerClusterStatusAccess();
	}

	/**
	 * Allows access to worker cluster status.
	 */
	public class WorkerClusterStatusAccess {

		/** The prefix for cluster status. */
		private static final String PREFIX = "status:";

		/**
		 * Persists the cluster status.
		 */
		public void persistClusterStatus(WorkerClusterStatus clusterStatus) throws StorageException {
			// There is one entry per process, keyed by the prefix plus the process ID; a later
			// persist overwrites the earlier one.
			store.putWithString(PREFIX + clusterStatus.getProcessId(), StorageUtils.serialize(clusterStatus));
		}

		/**
		 * Returns a list of cluster statuses for all system instances with recent persistence.
		 */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			ResultListCallback<WorkerClusterStatus> callback = new ResultListCallback<>();
			// The scan yields every persisted status, stale ones included.
			store.scan(PREFIX, callback);

			List<WorkerClusterStatus> statuses = callback.getResultOrThrowException();

			// Select the age cut-off, i.e., remove all instances with an age > cut-off
			long maxAge = DateUtils.minutesToMilliseconds(1);
			// With only one known instance the cut-off is 60 minutes instead of 1. A status
			// refreshed 5 minutes ago is kept alone but dropped when other instances exist.
			if (statuses.size() == 1) {
				// For the single-instance case, use a higher age to prevent flip-flops.
				maxAge = DateUtils.minutesToMilliseconds(60);
			}

			// Age is measured against this machine's clock, so this assumes the instances' clocks
			// roughly agree.
			long cutOffTimestamp = System.currentTimeMillis() - maxAge;

			// Filter out outdated statuses and collect their keys
			List<String> keysToDelete = new ArrayList<>();
			// A status exactly at the cut-off is kept; only strictly older ones leave the returned
			// list.
			statuses.removeIf(status -> status.getLastRefreshed() < cutOffTimestamp
					&& keysToDelete.add(PREFIX + status.getProcessId()));

			return statuses;
		}
	}

	/**
	 * Returns access object for scheduling filter.
	 */
	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess();
	}

	/**
	 * Wrapper to access the scheduling filter.
	 */
	public class SchedulingFilterAccess {

		/** The key of the stored scheduling filter. */
		private static final String KEY = "scheduler.filter";

		/**
		 * Returns the scheduling filter.
		 */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);
			// A missing filter yields a new default filter rather than null, and nothing is stored
			// until set is called.
			if (value == null) {
				return new ProjectSchedulingFilter();
			}

			return (ProjectSchedulingFilter) StorageUtils.deserialize(value);
		}

		/**
		 * Stores the scheduling filter.
		 */
		public void set(ProjectSchedulingFilter filter) throws StorageException {
			store.putWithString(KEY, StorageUtils.serialize(filter));
		}

	}

	/** Creates a durable id generator for jobs and deltas. */
	public DurableIdGenerator createJobAndDeltaIdGenerator() {
		// Jobs and deltas share this one generator, so their IDs come from a single sequence.
		return createDistributedDurableIdGenerator("jobs-and-deltas");
	}

}
