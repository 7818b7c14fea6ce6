package com.melnevo.index.testgap;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * Tells for files whether test gap analysis is enabled in their code scope. The code scopes of the files are loaded
 * once on construction; files without a code scope belong to the default code scope.
 */
public class TestGapEnablementChecker {

	/** The code scope of each file that has one. */
	private final Map<UniformPath, CodeScopeName> codeScopes;

	/** Whether test gap analysis is enabled, per code scope. */
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	/** Constructor. */
	public TestGapEnablementChecker(List<UniformPath> uniformPaths, CodeScopesMappingIndex codeScopesMappingIndex,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		this.codeScopes = codeScopesMappingIndex.getMappings(uniformPaths);
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	/** Returns whether test gap analysis is enabled for the file (which must be one given on construction). */
	public boolean isTgaEnabled(UniformPath uniformPath) {
		return isEnabled(tgaEnablementPerCodeScope,
				codeScopes.getOrDefault(uniformPath, CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	/**
	 * Returns whether the setting is on in the code scope: its own value, else the default code scope's; on if neither
	 * has one.
	 */
	public static boolean isEnabled(CodeScopeAware<Boolean> enablementPerCodeScope, CodeScopeName codeScope) {
		Boolean enabled = enablementPerCodeScope.getValue(codeScope);
		if (enabled == null) {
			enabled = enablementPerCodeScope.getValueForDefaultCodeScope();
		}
		return enabled == null || enabled;
	}
}
