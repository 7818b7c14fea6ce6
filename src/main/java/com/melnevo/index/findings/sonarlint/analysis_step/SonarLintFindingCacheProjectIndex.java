package com.melnevo.index.findings.sonarlint.analysis_step;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.findings.sonarlint.SonarLintFinding;

/**
 * Caches the SonarLint findings of file contents analyzed with a rule configuration, so that a file whose content and
 * configuration did not change (e.g. on another branch) is not analyzed again. Keys are the hash of the rule
 * configuration and the hash of the file (see {@link SonarLintAnalysisStep}). This is only a cache, so it is not
 * rolled back.
 */
@Index(name = "sonarlint-finding-cache", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK },
		valueClasses = SonarLintFinding.class)
public class SonarLintFindingCacheProjectIndex extends IndexBase implements IProjectIndex {

	public SonarLintFindingCacheProjectIndex(IStore store) {
		super(store);
	}

	/** Returns the cached findings per file hash (in order), {@code null} for files not in the cache. */
	public List<@Nullable ArrayList<SonarLintFinding>> getFindings(String configurationHash, List<String> fileHashes)
			throws StorageException {
		List<byte[]> keys = new ArrayList<>(fileHashes.size());
		fileHashes.forEach(hash -> keys.add(key(configurationHash, hash)));
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/** Caches the findings of the file. */
	public void putFindings(String configurationHash, String fileHash, List<SonarLintFinding> findings)
			throws StorageException {
		store.put(key(configurationHash, fileHash), StorageUtils.serialize(new ArrayList<>(findings)));
	}

	private static byte[] key(String configurationHash, String fileHash) {
		return StringUtils.stringToBytes(configurationHash + "/" + fileHash);
	}
}
