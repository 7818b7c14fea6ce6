package com.melnevo.index.quality_report;

import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the quality reports by the ids of their meta-info. */
@Index(name = QualityReportsIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = QualityReport.class)
public class QualityReportsIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "quality-reports-index";

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Returns the report with the given id, or <code>null</code>. */
	public @Nullable QualityReport getQualityReport(String id) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(id));
	}

	/** Returns a new id that no stored report uses. */
	public String generateIdForNewReport() throws StorageException {
		String id;
		do {
			id = UUID.randomUUID().toString();
		} while (store.getWithString(id) != null);
		return id;
	}

	/** Stores the report under the id of its meta-info, replacing a former version. */
	public void storeReport(QualityReport report) throws StorageException {
		store.putWithString(report.getMetaInfo().getId(), StorageUtils.serialize(report));
	}
}
