package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.findings.sonarlint.SonarLintFinding;

/**
 * Caches the findings the independent SonarLint analysis service computed, by the hash of the analyzed file (see
 * {@link SonarLintIndependentAnalysisUtils#generateSonarLintFileHash}) and the hash of the rule configuration.
 */
@Index(name = "sonarlint-independent-analysis-findings-cache", options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = SonarLintFinding.class)
public class SonarLintIndependentAnalysisFindingsCache extends IndexBase implements IGlobalIndex {

	public SonarLintIndependentAnalysisFindingsCache(IStore store) {
		super(store);
	}

	/**
	 * Returns the cached findings of the files (by file hash). Files whose findings are not cached are missing; files
	 * without findings map to an empty list.
	 */
	public ListMap<String, SonarLintFinding> readCache(Collection<String> fileHashes) throws StorageException {
		List<String> hashes = new ArrayList<>(fileHashes);
		List<byte[]> keys = new ArrayList<>(hashes.size());
		hashes.forEach(hash -> keys.add(StringUtils.stringToBytes(hash)));
		List<ArrayList<SonarLintFinding>> values = StorageUtils.deserializeValues(store.get(keys));
		ListMap<String, SonarLintFinding> result = new ListMap<>();
		for (int i = 0; i < hashes.size(); i++) {
			if (values.get(i) != null) {
				result.addAll(hashes.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Returns whether findings for the file are cached. */
	public boolean contains(String fileHash) throws StorageException {
		return store.get(StringUtils.stringToBytes(fileHash)) != null;
	}

	/** Caches the findings of the file. */
	public void writeCache(String fileHash, List<SonarLintFinding> findings) throws StorageException {
		store.put(StringUtils.stringToBytes(fileHash), StorageUtils.serialize(new ArrayList<>(findings)));
	}
}
