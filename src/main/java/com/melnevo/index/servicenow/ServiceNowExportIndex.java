package com.melnevo.index.servicenow;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Index for storing service now exports and their meta information.
 */
@Index(name = ServiceNowExportIndex.INDEX_NAME, options = {EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED})
public class ServiceNowExportIndex implements IProjectIndex {

	public static final String INDEX_NAME = "servicenow-export";

	private static final String META_INFO_PARTITION = "m";

	private static final String PARTS_PARTITION = "p";

	/**
	 * Key separator used for compound keys. Must be a sequence that does not appear in export IDs.
	 */
	private static final String KEY_SEPARATOR = "#!#";

	/** delegate for working with meta info, since we only have one store object */
	private final ValueIndex<ServiceNowExportMetaInfo> metaInfoDelegate;

	/** delegate for working with all exported parts of the data **/
	private final ValueIndex<ServiceNowExportPage> exportPartsDelegate;

	public ServiceNowExportIndex(IStore store) {
		metaInfoDelegate = ValueIndex.forSerializable(
			new DelegatingPartitionStore(store, META_INFO_PARTITION));
		exportPartsDelegate = ValueIndex.forSerializable(
			new DelegatingPartitionStore(store, PARTS_PARTITION));
	}

	/**
	 * Returns the meta info for all known exports.
	 */
	public List<ServiceNowExportMetaInfo> getAllExports() throws StorageException {
		return metaInfoDelegate.getAllEntries().extractSecondList();
	}

	/** Stores export meta info. */
	public void storeMetaInfo(String exportId, ServiceNowExportMetaInfo exportMetaInfo) throws StorageException {
		metaInfoDelegate.setValue(exportId, exportMetaInfo);
	}

	/** Reads export meta info. */
	public @Nullable ServiceNowExportMetaInfo readMetaInfo(String exportId) throws StorageException {
		return metaInfoDelegate.getValue(exportId);
	}

	/** Stores the specified parts and associates them with the given export id. */
	public void storeExportParts(String exportId, List<ServiceNowExportPage> parts) throws StorageException {
		PairList<String, ServiceNowExportPage> partsByKey = new PairList<>();
		for (ServiceNowExportPage part : parts) {
			partsByKey.add(createPartKey(exportId, part.page()), part);
		}
		exportPartsDelegate.setValues(partsByKey);
	}

	/** Reads all parts of the given export. */
	public List<ServiceNowExportPage> readExportPages(String exportId) throws StorageException {
		// Pages come back in key order, which is textual: page "10" sorts before page "2".
		return exportPartsDelegate.getEntriesStartingWith(createPartKeyPrefix(exportId)).extractSecondList();
	}

	/** Reads the part with the given sequence number of the given export. */
	public @Nullable ServiceNowExportPage readExportPage(String exportId, int pageNumber) throws StorageException {
		return exportPartsDelegate.getValue(createPartKey(exportId, pageNumber));
	}

	/** Deletes all stored parts of the given export. */
	public void deleteExportData(String exportId) throws StorageException {
		// Removes only pages; the meta info entry under the export ID is left in place.
		exportPartsDelegate.removeEntriesStartingWith(List.of(createPartKeyPrefix(exportId)));
	}

	private static String createPartKey(String exportId, int sequenceNumber) {
		// For export "x" and page 3 the key is "x#!#3".
		return createPartKeyPrefix(exportId) + sequenceNumber;
	}

	private static String createPartKeyPrefix(String exportId) {
		return exportId + KEY_SEPARATOR;
	}
}
