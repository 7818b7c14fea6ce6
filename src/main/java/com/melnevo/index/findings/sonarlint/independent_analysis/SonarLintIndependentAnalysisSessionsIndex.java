package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the sessions the {@link SonarLintIndependentAnalysisPush} opened at the independent SonarLint analysis
 * service, each with the code scope and the files it analyzes. Added sessions trigger the
 * {@link SonarLintIndependentAnalysisPull}.
 */
@Index(name = "sonarlint-independent-analysis-sessions", options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = SonarLintIndependentAnalysisSessionsIndex.Session.class)
public class SonarLintIndependentAnalysisSessionsIndex extends IndexBase implements IProjectIndex {

	public SonarLintIndependentAnalysisSessionsIndex(IStore store) {
		super(store);
	}

	/** Stores the session. */
	public void addSession(String sessionKey, Session session) throws StorageException {
		store.put(StringUtils.stringToBytes(sessionKey), StorageUtils.serialize(session));
	}

	/** Returns the given sessions by key; unknown sessions are missing. */
	public Map<String, Session> getSessions(List<String> sessionKeys) throws StorageException {
		List<byte[]> keys = new ArrayList<>(sessionKeys.size());
		sessionKeys.forEach(key -> keys.add(StringUtils.stringToBytes(key)));
		List<Session> values = StorageUtils.deserializeValues(store.get(keys));
		Map<String, Session> result = new LinkedHashMap<>();
		for (int i = 0; i < sessionKeys.size(); i++) {
			if (values.get(i) != null) {
				result.put(sessionKeys.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Returns the code scopes of the given sessions; unknown sessions are missing. */
	public Map<String, CodeScopeName> getCodeScopesBySession(List<String> sessionKeys) throws StorageException {
		Map<String, CodeScopeName> result = new LinkedHashMap<>();
		getSessions(sessionKeys).forEach((key, session) -> result.put(key, session.codeScopeName()));
		return result;
	}

	/**
	 * A session: the code scope and the files (uniform path and content hash) it analyzes.
	 */
	@IndexValueClass
	public record Session(CodeScopeName codeScopeName, List<SonarLintFileInfo> fileInfos) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
