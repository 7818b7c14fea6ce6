package com.melnevo.index.findings.sonarlint.independent_analysis;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the status of the sessions of the independent SonarLint analysis service (on the service's instance).
 */
@Index(name = "sonarlint-independent-analysis-status", options = EStorageOption.NO_ROLLBACK)
public class SonarLintIndependentAnalysisStatusIndex extends IndexBase implements IGlobalIndex {

	public SonarLintIndependentAnalysisStatusIndex(IStore store) {
		super(store);
	}

	/** Returns the status of the session ({@link ESonarLintIndependentAnalysisStatus#UNKNOWN} if unknown). */
	public ESonarLintIndependentAnalysisStatus getStatus(String sessionKey) throws StorageException {
		byte[] value = store.get(StringUtils.stringToBytes(sessionKey));
		if (value == null) {
			return ESonarLintIndependentAnalysisStatus.UNKNOWN;
		}
		try {
			return ESonarLintIndependentAnalysisStatus.valueOf(StringUtils.bytesToString(value));
		} catch (IllegalArgumentException e) {
			return ESonarLintIndependentAnalysisStatus.UNKNOWN;
		}
	}

	/** Sets the status of the session; {@link ESonarLintIndependentAnalysisStatus#UNKNOWN} removes it. */
	public void setStatus(String sessionKey, ESonarLintIndependentAnalysisStatus status) throws StorageException {
		if (status == ESonarLintIndependentAnalysisStatus.UNKNOWN) {
			store.remove(StringUtils.stringToBytes(sessionKey));
		} else {
			store.put(StringUtils.stringToBytes(sessionKey), StringUtils.stringToBytes(status.name()));
		}
	}
}
