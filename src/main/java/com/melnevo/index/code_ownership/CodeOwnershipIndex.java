package com.melnevo.index.code_ownership;

import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the {@link CodeOwnershipData} of the files of a project, by uniform path. */
@Index(name = "code-ownership", options = EStorageOption.BRANCHED, valueClasses = CodeOwnershipData.class)
public class CodeOwnershipIndex implements IProjectIndex {

	private final ValueIndex<CodeOwnershipData> ownershipData;

	/** Constructor. */
	public CodeOwnershipIndex(IStore store) {
		ownershipData = ValueIndex.forSerializable(store);
	}

	/** Returns the data of the given paths, in the same order; {@code null} for paths without data. */
	public List<@Nullable CodeOwnershipData> getCodeOwnershipData(List<String> uniformPaths) throws StorageException {
		return ownershipData.getValues(uniformPaths);
	}

	/** Adds the given data; data of a path that already has data is combined with it by the given function. */
	public void addCodeOwnershipData(PairList<String, CodeOwnershipData> data,
			BinaryOperator<CodeOwnershipData> merger) throws StorageException {
		Map<String, CodeOwnershipData> existing = ownershipData.getValuesByKeys(data.getFirstList());
		PairList<String, CodeOwnershipData> merged = new PairList<>(data.size());
		for (int i = 0; i < data.size(); i++) {
			String path = data.getFirst(i);
			CodeOwnershipData stored = existing.get(path);
			merged.add(path, stored == null ? data.getSecond(i) : merger.apply(stored, data.getSecond(i)));
		}
		ownershipData.setValues(merged);
	}

	/** Removes the data of the given paths. */
	public void removeCodeOwnershipData(List<String> uniformPaths) throws StorageException {
		ownershipData.removeValues(uniformPaths);
	}
}
