package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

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

/**
 * Stores the sessions of outsourced clang-tidy analyses that were started on an execution server, each with the code
 * scope whose files it analyzes. Adding a session triggers the {@link ClangTidyOutsourcedAnalysisPull}.
 */
@Index(name = "clang-tidy-outsourced-analysis-sessions", options = EStorageOption.COMMIT_ISOLATED, valueClasses = CodeScopeName.class)
public class ClangTidyOutsourcedAnalysisSessionsIndex extends IndexBase implements IProjectIndex {

	public ClangTidyOutsourcedAnalysisSessionsIndex(IStore store) {
		super(store);
	}

	/** Stores the session with the code scope it analyzes. */
	public void addSession(String sessionKey, CodeScopeName codeScopeName) throws StorageException {
		store.put(StringUtils.stringToBytes(sessionKey), StorageUtils.serialize(codeScopeName));
	}

	/** Removes the session. */
	public void removeSession(String sessionKey) throws StorageException {
		store.remove(StringUtils.stringToBytes(sessionKey));
	}

	/** Returns the code scopes of the given sessions; unknown sessions are missing from the result. */
	public Map<String, CodeScopeName> getCodeScopesBySession(List<String> sessionKeys) throws StorageException {
		List<byte[]> keys = new ArrayList<>(sessionKeys.size());
		sessionKeys.forEach(key -> keys.add(StringUtils.stringToBytes(key)));
		List<CodeScopeName> codeScopes = StorageUtils.deserializeValues(store.get(keys));
		Map<String, CodeScopeName> result = new LinkedHashMap<>();
		for (int i = 0; i < sessionKeys.size(); i++) {
			if (codeScopes.get(i) != null) {
				result.put(sessionKeys.get(i), codeScopes.get(i));
			}
		}
		return result;
	}
}
