package org.solmerio.engine.persistence.index;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;

/** An index that knows when it was changed last. */
public interface IChangeTrackingIndex {

	/** Returns the time of the last change (milliseconds since the epoch), if it was ever changed. */
	OptionalLong getLastChangeTimestamp() throws StorageException;
}
