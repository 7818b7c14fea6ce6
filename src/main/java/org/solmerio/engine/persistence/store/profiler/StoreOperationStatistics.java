package org.solmerio.engine.persistence.store.profiler;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The accumulated statistics of the operations of one type on one store. Not thread-safe. */
public class StoreOperationStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of operations. */
	@JsonProperty("numberOfOperations")
	private long numberOfOperations;

	/** The number of keys read, written or removed. */
	@JsonProperty("keysInOperation")
	private long keysInOperation;

	/** The number of key bytes read. */
	@JsonProperty("keyBytesRead")
	private long keyBytesRead;

	/** The number of value bytes read. */
	@JsonProperty("valueBytesRead")
	private long valueBytesRead;

	/** The total duration of the operations in nanoseconds. */
	@JsonProperty("operationDurationNanos")
	private long operationDurationNanos;

	/** Adds one operation. */
	public void add(long keyCount, long keyBytes, long valueBytes, long durationNanos) {
		numberOfOperations++;
		keysInOperation += keyCount;
		keyBytesRead += keyBytes;
		valueBytesRead += valueBytes;
		operationDurationNanos += durationNanos;
	}

	/** Adds all operations of the other statistics. */
	public void merge(StoreOperationStatistics other) {
		numberOfOperations += other.numberOfOperations;
		keysInOperation += other.keysInOperation;
		keyBytesRead += other.keyBytesRead;
		valueBytesRead += other.valueBytesRead;
		operationDurationNanos += other.operationDurationNanos;
	}

	/** Returns a copy of these statistics. */
	public StoreOperationStatistics copy() {
		StoreOperationStatistics copy = new StoreOperationStatistics();
		copy.merge(this);
		return copy;
	}

	/** Returns the number of operations. */
	public long getNumberOfOperations() {
		return numberOfOperations;
	}

	/** Returns the number of keys read, written or removed. */
	public long getKeysInOperation() {
		return keysInOperation;
	}

	/** Returns the number of key bytes read. */
	public long getKeyBytesRead() {
		return keyBytesRead;
	}

	/** Returns the number of value bytes read. */
	public long getValueBytesRead() {
		return valueBytesRead;
	}

	/** Returns the total duration of the operations in milliseconds. */
	public long getOperationDurationMs() {
		return TimeUnit.NANOSECONDS.toMillis(operationDurationNanos);
	}
}
