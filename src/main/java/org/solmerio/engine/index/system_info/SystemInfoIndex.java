package org.solmerio.engine.index.system_info;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Keeps the latest system information fragment of each kind for each process. */
@Index(name = SystemInfoIndex.INDEX_NAME)
public class SystemInfoIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "system-info";

	/** Constructor. */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the given fragment, replacing the former fragment of the same kind and process. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		store.putWithString(fragment.getProcessId() + "/" + fragment.getClass().getName(),
				StorageUtils.serialize(fragment));
	}

	/** Removes all fragments of the given process (e.g. when it shuts down). */
	public void removeEntries(String processId) throws StorageException {
		StorageUtils.deleteRange(store, StringUtils.stringToBytes(processId + "/"),
				StringUtils.stringToBytes(processId + "0"));
	}

	/** Returns all fragments that are up to date, by process and fragment order. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		ResultListCallback<SystemInfoFragmentBase> callback = new ResultListCallback<>();
		store.scan(new byte[0], callback);
		long now = System.currentTimeMillis();
		return callback.getResultOrThrowException().stream().filter(fragment -> fragment.isValidAt(now))
				.sorted(Comparator.comparing(SystemInfoFragmentBase::getProcessId)
						.thenComparingInt(SystemInfoFragmentBase::getFragmentOrder))
				.toList();
	}
}
