package com.melnevo.index.report;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprint.SerializedExternalAnalysisImportInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Long-term store of the import infos parsed from reports, by their fingerprint. It is not historized: which infos
 * apply at a commit is recorded in the {@link ParsedReportMetadataIndex}.
 */
@Index(name = ExternalAnalysisImportInfoByFingerprintIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = ExternalAnalysisImportInfo.class)
public class ExternalAnalysisImportInfoByFingerprintIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-import-infos-by-fingerprint";

	/** Constructor. */
	public ExternalAnalysisImportInfoByFingerprintIndex(IStore store) {
		super(store);
	}

	/** Stores the import infos under their fingerprints. */
	public void insertImportInfos(Collection<SerializedExternalAnalysisImportInfo> importInfos)
			throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (SerializedExternalAnalysisImportInfo info : importInfos) {
			keysAndValues.add(info.fingerprint(), info.data());
		}
		store.putWithStrings(keysAndValues);
	}

	/** Returns the import infos of the given fingerprints; unknown fingerprints are skipped. */
	public List<ExternalAnalysisImportInfo<?>> getImportInfos(Collection<String> fingerprints)
			throws StorageException {
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (byte[] value : store.getWithStrings(fingerprints)) {
			if (value != null) {
				infos.add(StorageUtils.deserialize(value));
			}
		}
		return infos;
	}
}
