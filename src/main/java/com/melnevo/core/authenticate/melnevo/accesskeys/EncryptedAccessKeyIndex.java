package com.melnevo.core.authenticate.melnevo.accesskeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The (hashed) access keys of the users, stored encrypted. */
@Index(name = EncryptedAccessKeyIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED, EStorageOption.BACKUP })
public class EncryptedAccessKeyIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "access-keys-encrypted";

	/** The access keys by user name. */
	private final ValueIndex<ArrayList<AccessKey>> delegate;

	/** Constructor. */
	public EncryptedAccessKeyIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the access keys of the user. */
	public List<AccessKey> getAccessKeys(String username) throws StorageException {
		ArrayList<AccessKey> accessKeys = delegate.getValue(username);
		if (accessKeys == null) {
			return List.of();
		}
		return accessKeys;
	}

	/** Adds an access key of the user. */
	public void addAccessKey(String username, AccessKey accessKey) throws StorageException {
		delegate.runLocked(username, () -> {
			ArrayList<AccessKey> accessKeys = new ArrayList<>(getAccessKeys(username));
			accessKeys.add(accessKey);
			delegate.setValue(username, accessKeys);
		});
	}

	/** Removes the access keys with the given ids of the user. */
	public void removeAccessKeys(String username, Set<String> accessKeyIds) throws StorageException {
		delegate.runLocked(username, () -> {
			ArrayList<AccessKey> accessKeys = new ArrayList<>(getAccessKeys(username));
			accessKeys.removeIf(accessKey -> accessKeyIds.contains(accessKey.id()));
			delegate.setValue(username, accessKeys);
		});
	}

	/** Removes all access keys of the user. */
	public void removeAccessKey(String username) throws StorageException {
		delegate.removeValue(username);
	}
}
