package com.melnevo.core.index;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Records a critical state of the server (e.g. a worker ran out of memory) for the health check, until the next
 * start of the server clears it.
 */
@Index(name = CriticalSystemStateIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalSystemStateIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "critical-system-state";

	/** Key of the status. */
	private static final String STATUS_KEY = "status";

	/** The stored status. */
	private final ValueIndex<CriticalSystemStatus> delegate;

	/** Constructor. */
	public CriticalSystemStateIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the recorded critical status, or null if the system is not in a critical state. */
	public @Nullable CriticalSystemStatus getStatus() throws StorageException {
		return delegate.getValue(STATUS_KEY);
	}

	/** Records the given critical status. */
	public void setStatus(CriticalSystemStatus status) throws StorageException {
		delegate.setValue(STATUS_KEY, status);
	}

	/** Clears the critical status. */
	public void clearStatus() throws StorageException {
		delegate.removeValue(STATUS_KEY);
	}

	/** The kinds of critical states. */
	public enum ECriticalStatusType {

		/** A worker ran out of memory. */
		OUT_OF_MEMORY
	}

	/**
	 * A critical state of the system.
	 *
	 * @param statusType the kind of state
	 * @param timestamp  when the state was entered (milliseconds)
	 */
	public record CriticalSystemStatus(ECriticalStatusType statusType, long timestamp) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Returns the status of a worker that ran out of memory now. */
		public static CriticalSystemStatus createOutOfMemoryStatus() {
			return new CriticalSystemStatus(ECriticalStatusType.OUT_OF_MEMORY, System.currentTimeMillis());
		}

		/** Returns the kind of state. */
		public ECriticalStatusType getStatusType() {
			return statusType;
		}
	}
}
