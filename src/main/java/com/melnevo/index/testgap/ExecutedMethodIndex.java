package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores for each executed method (by method key, see {@link MethodLocation#toIndexKey()}) the timestamp of its last
 * execution in any coverage partition. Other projects read this index to cross-annotate the coverage of this project
 * to their own methods.
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ExecutedMethodIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "executed-methods";

	/** Constructor. */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamps of the last executions of the methods (by method key); unexecuted ones are missing. */
	public Map<String, Long> getLastExecutionTimestamps(Collection<String> methodKeys) throws StorageException {
		List<String> keys = new ArrayList<>(methodKeys);
		List<byte @Nullable []> values = store.getWithStrings(keys);
		Map<String, Long> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				result.put(keys.get(i), ByteArrayUtils.byteArrayToLong(value));
			}
		}
		return result;
	}

	/** Records the executions of the methods (by method key); an earlier timestamp never replaces a later one. */
	public void setExecuted(Map<String, Long> executionTimestamps) throws StorageException {
		runLocked(INDEX_NAME, () -> {
			Map<String, Long> existing = getLastExecutionTimestamps(executionTimestamps.keySet());
			PairList<String, byte[]> toStore = new PairList<>();
			executionTimestamps.forEach((methodKey, timestamp) -> toStore.add(methodKey,
					ByteArrayUtils.longToByteArray(Math.max(timestamp, existing.getOrDefault(methodKey, timestamp)))));
			store.putWithStrings(toStore);
		});
	}
}
