package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.WorkItemUnmanagedKeysHistoryIndex;
import com.melnevo.wia.SpecItem;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Per spec item, the values of its unmanaged keys (the numbers of its code and test references, see
 * {@link SpecItemDescriber}).
 */
@Index(name = SpecItemUnmanagedKeysHistoryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class SpecItemUnmanagedKeysHistoryIndex
		extends WorkItemUnmanagedKeysHistoryIndex<SpecItem, HashMap<String, String>> {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-unmanaged-keys-history";

	/** Constructor. */
	public SpecItemUnmanagedKeysHistoryIndex(IStore store) {
		super(store);
	}

	@Override
	protected IKeyedObjectDescriber<SpecItem> getDescriber() {
		return SpecItemHistoryIndex.DESCRIBER;
	}

	@Override
	protected Map<String, String> toValues(HashMap<String, String> values) {
		return values;
	}

	/** Sets the value of the key for each of the spec items (by internal ID), keeping their other values. */
	public void setValueForSpecItems(String key, PairList<String, String> valuesBySpecItem) throws StorageException {
		PairList<String, HashMap<String, String>> entries = new PairList<>();
		valuesBySpecItem.forEach((id, value) -> {
			HashMap<String, String> values = new HashMap<>();
			values.put(key, value);
			entries.add(id, values);
		});
		setOrMergeValues(entries, (existing, added) -> {
			HashMap<String, String> merged = new HashMap<>(existing);
			merged.putAll(added);
			return merged;
		});
	}
}
