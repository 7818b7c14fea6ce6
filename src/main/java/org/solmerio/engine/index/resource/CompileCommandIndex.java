package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** An index for storage of arbitrary compilation commands. */
@Index(name = CompileCommandIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class CompileCommandIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "compile-commands";

	/** Creates the index using the given store. */
	public CompileCommandIndex(IStore store) {
		super(store);
	}

	/** Returns the deserialized command for each of the given uniform paths. */
	public List<CompilationCommand> getCommands(List<String> uniformPaths)
			throws StorageException {
		// Values come back in the same order as the given paths, so the result list lines up index
		// by index with the input.
		return CollectionUtils.mapWithException(store.getWithStrings(uniformPaths),
				serialized -> StorageUtils.deserialize(serialized));
	}

	/** Stores a compile command for each uniform path, skipping unchanged ones. */
	public void putCommands(PairList<String, CompilationCommand> pathAndCommand)
			throws StorageException {

		// Current values are fetched in the order of the first list, so currentValues.get(i)
		// belongs to the i-th pair.
		List<byte[]> currentValues = store.getWithStrings(pathAndCommand.getFirstList());
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathAndCommand.size(); i++) {
			byte[] serializedValue = StorageUtils.serialize((Serializable) pathAndCommand.getSecond(i));
			// Byte-wise comparison of the serialized forms skips writes for unchanged commands; a
			// path without a stored value compares unequal and is always written.
			if (!Arrays.equals(currentValues.get(i), serializedValue)) {
				keysValues.add(pathAndCommand.getFirst(i), serializedValue);
			}
		}

		// Only changed or new entries reach the store; an empty pair list still results in a call
		// with no entries.
		store.putWithStrings(keysValues);
	}
}
