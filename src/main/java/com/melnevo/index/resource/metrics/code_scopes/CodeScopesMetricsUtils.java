package com.melnevo.index.resource.metrics.code_scopes;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Paths of the code scopes view: the metrics of each code file are also stored below
 * {@value #CODE_SCOPES_ROOT_PATH}{@code /<code scope>/<path of the file>}.
 */
public final class CodeScopesMetricsUtils {

	/** The root path of the code scopes view. */
	public static final String CODE_SCOPES_ROOT_PATH = "-code-scopes-";

	private CodeScopesMetricsUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the path is the root of the code scopes view or lies below it. */
	public static boolean isCodeScopesPath(String uniformPath) {
		return uniformPath.equals(CODE_SCOPES_ROOT_PATH)
				|| uniformPath.startsWith(CODE_SCOPES_ROOT_PATH + UniformPathUtils.SEPARATOR);
	}

	/** Returns whether the path is the root of the code scopes view. */
	public static boolean isCodeScopesRootPath(String uniformPath) {
		return StringUtils.stripSuffix(uniformPath, UniformPathUtils.SEPARATOR).equals(CODE_SCOPES_ROOT_PATH);
	}

	/** Returns whether the path is the base path of a code scope, i.e. {@code -code-scopes-/<code scope>}. */
	public static boolean isCodeScopeBasePath(String uniformPath) {
		return isCodeScopesPath(uniformPath) && !isCodeScopesRootPath(uniformPath)
				&& isCodeScopesRootPath(UniformPathUtils.getParentPath(uniformPath));
	}

	/** Returns the path of the code file in the view of its code scope. */
	public static String getCodeScopesPath(CodeScopeName codeScope, String uniformPath) {
		return CODE_SCOPES_ROOT_PATH + UniformPathUtils.SEPARATOR + codeScope.name() + UniformPathUtils.SEPARATOR
				+ uniformPath;
	}

	/** Returns the path of the code file that the path of the code scopes view stands for. */
	public static String getCodePath(String codeScopesPath) {
		String scopeAndPath = StringUtils.stripPrefix(codeScopesPath, CODE_SCOPES_ROOT_PATH + UniformPathUtils.SEPARATOR);
		int separatorIndex = scopeAndPath.indexOf(UniformPathUtils.SEPARATOR);
		if (separatorIndex < 0) {
			return "";
		}
		return scopeAndPath.substring(separatorIndex + 1);
	}
}
