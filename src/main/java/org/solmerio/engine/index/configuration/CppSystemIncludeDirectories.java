package org.solmerio.engine.index.configuration;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the list of system include directories for C/C++ projects.
 */
public class CppSystemIncludeDirectories implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The default system include directories. */
	public static final String DEFAULT_DIRECTORIES = determineDefaultIncludeDirectories();

	/** System include directories (one per entry). */
	private final List<String> directories;

	/** System include directories per code scope (one per entry). */
	private final CodeScopeAware<List<String>> directoriesByCodeScope;

	/**
	 * Constructor parsing a list of include directories (one per line). Empty
	 * lines in the String are ignored and whitespace around entries are
	 * trimmed.
	 */
	public CppSystemIncludeDirectories(String directoriesSeparatedByNewLine) {
		// Emptiness is checked before trimming, so a line of only whitespace passes the filter and
		// becomes an empty entry.
		directories = parseDirectories(directoriesSeparatedByNewLine);
		directoriesByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(directories);
	}

	/**
	 * Constructor parsing the include directories (one per line, see {@link #CppSystemIncludeDirectories(String)}) of
	 * each code scope.
	 */
	public CppSystemIncludeDirectories(CodeScopeAware<String> directoriesSeparatedByNewLineByCodeScope) {
		directoriesByCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : directoriesSeparatedByNewLineByCodeScope.getCodeScopeNames()) {
			String codeScopeDirectories = directoriesSeparatedByNewLineByCodeScope.getValue(codeScopeName);
			directoriesByCodeScope.setValue(codeScopeName, parseDirectories(StringUtils.emptyIfNull(codeScopeDirectories)));
		}
		directories = CollectionUtils.emptyIfNull(
				directoriesByCodeScope.getValueOrNull(CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	private static List<String> parseDirectories(String directoriesSeparatedByNewLine) {
		return CollectionUtils.filterAndMap(StringUtils.splitLinesAsList(directoriesSeparatedByNewLine),
				s -> !StringUtils.isEmpty(s), String::trim);
	}

	/** Returns the include directories (one per entry) of each code scope. */
	public CodeScopeAware<List<String>> getDirectoriesForAllCodeScopes() {
		return directoriesByCodeScope;
	}

	/** Returns one include directory per entry. */
	public List<String> getDirectories() {
		return directories;
	}

	/**
	 * Determines the default system include directories by trying
	 * <code>clang</code> and then <code>gcc</code>. Returns an empty String in
	 * case neither can be invoked or no system includes can be determined.
	 */
	private static String determineDefaultIncludeDirectories() {
		// Clang is tried first; gcc is only consulted if clang fails to run or reports no include
		// directories.
		List<String> result = determineDefaultIncludeFromLinuxCompiler("clang");
		if (CollectionUtils.isNullOrEmpty(result)) {
			result = determineDefaultIncludeFromLinuxCompiler("gcc");
		}

		// Yields an empty string when both compilers fail, since a null result becomes an empty
		// list before joining.
		return StringUtils.concat(CollectionUtils.emptyIfNull(result), "\n");
	}

	/**
	 * Reads the default system include directories by invoking a gcc compatible
	 * compiler (like GCC or Clang). Returns <code>null</code> in case the
	 * compiler cannot be invoked.
	 */
	private static List<String> determineDefaultIncludeFromLinuxCompiler(String compilerExecutableName) {
		List<String> result = new ArrayList<>();
		try {
			// Flags are verbose, preprocess only and C++ input from stdin; the empty input keeps
			// the compiler from waiting for data, and the search list is printed on stderr.
			String errorOutput = ProcessUtils.execute(
					new String[] { compilerExecutableName, "-v", "-E", "-xc++", "-" },
					/* input is taken from std-in as '-' is passed in args */
					"").getStderr();
			boolean inIncludes = false;
			for (String line : StringUtils.splitLinesAsList(errorOutput)) {
				// Matches both the quoted and the angle-bracket search list headers, so both sets
				// of directories are collected.
				if (line.matches(".*include.*search starts here:")) {
					inIncludes = true;
				} else if (line.matches("End of search list.")) {
					inIncludes = false;
				} else if (inIncludes && !line.startsWith("#")) {
					result.add(line.trim());
				}
			}
		} catch (IOException e) {
			LOGGER.debug("Failed to check " + compilerExecutableName + " (likely not installed): " + e.getMessage(), e);
			// Null signals that the compiler could not be invoked, unlike an empty list when it
			// ran but reported nothing.
			return null;
		}
		return result;
	}

}
