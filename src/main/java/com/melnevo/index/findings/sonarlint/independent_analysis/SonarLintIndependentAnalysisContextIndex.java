package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the {@link SonarLintIndependentAnalysisContext} of each session of the independent SonarLint analysis
 * service (on the service's instance).
 */
@Index(name = "sonarlint-independent-analysis-context", options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = SonarLintIndependentAnalysisContext.class)
public class SonarLintIndependentAnalysisContextIndex extends IndexBase implements IGlobalIndex {

	public SonarLintIndependentAnalysisContextIndex(IStore store) {
		super(store);
	}

	/** Stores the context of the session. */
	public void storeContext(String sessionKey, SonarLintIndependentAnalysisContext context) throws StorageException {
		store.put(StringUtils.stringToBytes(sessionKey), StorageUtils.serialize(context));
	}

	/** Returns the context of the session, if it is known. */
	public Optional<SonarLintIndependentAnalysisContext> getContext(String sessionKey) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.get(StringUtils.stringToBytes(sessionKey))));
	}

	/** Removes the context of the session. */
	public void removeContext(String sessionKey) throws StorageException {
		store.remove(StringUtils.stringToBytes(sessionKey));
	}
}
