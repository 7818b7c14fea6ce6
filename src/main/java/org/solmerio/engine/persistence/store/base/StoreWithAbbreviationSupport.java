package org.solmerio.engine.persistence.store.base;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;

/**
 * Store that offers the abbreviation table of its storage system. As keys built from abbreviations do not follow the
 * order of the abbreviated strings, scans over key ranges are refused unless explicitly allowed; scans over the whole
 * store or over the keys with a given prefix are always possible.
 */
public class StoreWithAbbreviationSupport extends DelegatingStore implements IAbbreviationStoreCapability {

	/** The abbreviator. */
	private final IStorageAbbreviator abbreviator;

	/** Whether scans over key ranges are allowed. */
	private boolean allowRangeQueries;

	/** Constructor. */
	public StoreWithAbbreviationSupport(IStore store, IStorageAbbreviator abbreviator) {
		super(store);
		this.abbreviator = abbreviator;
	}

	@Override
	public IStorageAbbreviator abbreviator() {
		return abbreviator;
	}

	/** Sets whether scans over key ranges are allowed. */
	public void setAllowRangeQueries(boolean allowRangeQueries) {
		this.allowRangeQueries = allowRangeQueries;
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		checkRange(beginKey);
		super.scan(beginKey, endKey, callback);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		super.scan(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		super.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		checkRange(beginKey);
		super.scanKeys(beginKey, endKey, callback);
	}

	/** Refuses scans that do not start at the beginning of the store unless range queries are allowed. */
	private void checkRange(byte[] beginKey) throws StorageException {
		if (beginKey.length > 0 && !allowRangeQueries) {
			throw new StorageException("Range queries are not enabled on this abbreviating store");
		}
	}
}
