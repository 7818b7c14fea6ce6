package com.melnevo.index.service_log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the number of service calls, aggregated per hour: the sum of the calls, the maximum number of calls within
 * one recorded interval (usually a minute) and the number of recorded intervals.
 */
@Index(name = ServiceLoadIndex.INDEX_NAME, valueClasses = ServiceLoadIndex.ServiceLoadEntry.class)
public class ServiceLoadIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "service-load";

	/** The length of the aggregation periods. */
	private static final long PERIOD_MILLIS = Duration.ofHours(1).toMillis();

	/** Constructor. */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}

	/** Records the number of service calls of one interval that ended at the given time (ms since 1970). */
	public void updateServiceCalls(long timestamp, int serviceCalls) throws StorageException {
		long periodStart = timestamp - timestamp % PERIOD_MILLIS;
		byte[] key = ByteBuffer.allocate(Long.BYTES).putLong(periodStart).array();
		store.performWithLock(() -> {
			ServiceLoadEntry entry = StorageUtils.deserialize(store.get(key));
			if (entry == null) {
				entry = new ServiceLoadEntry(periodStart, 0, 0, 0);
			}
			store.put(key, StorageUtils.serialize(new ServiceLoadEntry(periodStart,
					Math.max(entry.maxServiceCalls, serviceCalls), entry.sumServiceCalls + serviceCalls,
					entry.numMinuteIntervals + 1)));
		});
	}

	/** Returns the entries of all periods that start at or after the given time (ms since 1970), oldest first. */
	public List<ServiceLoadEntry> getLoadEntriesSince(long timestamp) throws StorageException {
		List<ServiceLoadEntry> entries = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		store.scan(ByteBuffer.allocate(Long.BYTES).putLong(Math.max(0, timestamp)).array(), null,
				(key, value) -> values.add(value));
		for (byte[] value : values) {
			entries.add(StorageUtils.deserialize(value));
		}
		return entries;
	}

	/** The aggregated service calls of one period. */
	@IndexValueClass
	public static class ServiceLoadEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long timestamp;

		private final int maxServiceCalls;

		private final int sumServiceCalls;

		private final int numMinuteIntervals;

		/** Constructor. */
		public ServiceLoadEntry(long timestamp, int maxServiceCalls, int sumServiceCalls, int numMinuteIntervals) {
			this.timestamp = timestamp;
			this.maxServiceCalls = maxServiceCalls;
			this.sumServiceCalls = sumServiceCalls;
			this.numMinuteIntervals = numMinuteIntervals;
		}

		/** Returns the start of the period (ms since 1970). */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the maximum number of service calls within one recorded interval. */
		public int getMaxServiceCalls() {
			return maxServiceCalls;
		}

		/** Returns the number of service calls in the period. */
		public int getSumServiceCalls() {
			return sumServiceCalls;
		}

		/** Returns the number of recorded intervals in the period. */
		public int getNumMinuteIntervals() {
			return numMinuteIntervals;
		}
	}
}
