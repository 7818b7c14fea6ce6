package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Removes the SAP option from the project options ("project-options"): SAP connections are configured as server
 * options only (ids {@code sap.*}), so stored project option entries with an id starting with {@code sap.} are dropped.
 */
public class MigrateVersion117RemoveSapProjectOption implements IPointwiseStorageMigrator {

	/** The prefix of the ids of SAP options. */
	private static final String SAP_OPTION_ID_PREFIX = "sap.";

	/** Separates the category and the option id in the keys of the option index. */
	private static final char CATEGORY_SEPARATOR = ':';

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V117;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyString = StringUtils.bytesToString(key);
		String optionId = keyString.substring(keyString.indexOf(CATEGORY_SEPARATOR) + 1);
		if (optionId.startsWith(SAP_OPTION_ID_PREFIX)) {
			return new PairList<>();
		}
		return PairList.from(key, value);
	}
}
