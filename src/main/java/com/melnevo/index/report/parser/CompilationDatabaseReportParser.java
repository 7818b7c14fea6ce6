package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.EIncludePathSearchType;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parser for the <a href="https://clang.llvm.org/docs/JSONCompilationDatabase.html">JSON Compilation Database
 * Format</a>.
 * <p>
 * The report is parsed into {@link ExternalAnalysisImportInfoCompilationCommand}s.
 */
public class CompilationDatabaseReportParser extends ReportParserBase {

	/**
	 * Logs entries skipped as duplicates, files missing from the index and paths whose analysis
	 * profile is unknown.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Applies to every single-token option, so any -W option is dropped even where it would also
	 * match a relevant pattern.
	 */
	private static final Pattern EXCLUDED_WARNING_OPTION = Pattern.compile("-W.*");

	// Single-token Clang/GCC options that are kept in the arguments. MSVC-style options starting with a forward
	// slash are not covered here. They are dropped unless they match #RELEVANT_MSVC_OPTIONS_WITHOUT_ARG,
	// #MSVC_OPTIMIZATION_OPTION or #RELEVANT_MSVC_OPTION_VALUE_PREFIXES.
	private static final Set<Pattern> RELEVANT_CLANG_SINGLE_TOKEN_OPTIONS = Set.of(Pattern.compile("-std=.+"),
			Pattern.compile("-f.+"), Pattern.compile("-(march|mtune|mcpu)=.+"), Pattern.compile("-O[0-9A-Za-z]+"),
			Pattern.compile("-no[a-z]+(\\+\\+)?"), Pattern.compile("-ansi"), Pattern.compile("-ObjC"),
			Pattern.compile("-ObjC\\+\\+"), Pattern.compile("-v"));

	/**
	 * Clang {@code -f} options that take the next command-line token as their value. They would match
	 * {@link #RELEVANT_CLANG_SINGLE_TOKEN_OPTIONS}, but are not kept, since their value is not kept either (e.g.
	 * {@code -fmodules-user-build-path <dir>}).
	 */
	private static final Set<String> CLANG_F_OPTIONS_WITH_SEPARATE_VALUE = Set.of("-framework", "-filelist",
			"-fmodules-user-build-path", "-fdepscan-prefix-map", "-fdepscan-share-identifier",
			"-fexperimental-openacc-macro-override");

	// Clang/GCC options that take their value as the next argument, but which we keep in the arguments.
	private static final Set<String> RELEVANT_CLANG_OPTIONS_WITH_ARG = Set.of("-x", "-arch", "-target", "-Xanalyzer",
			"-Xpreprocessor");

	// MSVC-style options (introduced by forward slash or hyphen) without an additional argument to keep. We do not
	// attempt to distinguish between MSVC and clang-cl here.
	private static final Set<String> RELEVANT_MSVC_OPTIONS_WITHOUT_ARG = Set.of(
			// Suppresses the compiler version banner on startup
			"nologo",
			"X",
			// Removes all macro definitions that are built in to the compiler
			"u");

	// MSVC-style options with values that should be kept in the arguments.
	private static final Set<String> RELEVANT_MSVC_OPTION_VALUE_PREFIXES = Set.of(
			// Set the version of C/C++ standard used (e.g. C++14 or C++latest)
			"std:",
			// Specifies which architecture instructions can be generated (e.g., SSE)
			"arch:");

	/** Matches MSVC optimization options, e.g. {@code /O2}, {@code /Od}, {@code /Ox}, {@code /O2-}. **/
	private static final Pattern MSVC_OPTIMIZATION_OPTION = Pattern.compile("O[12bdgistxy][0-9]?-?");

	/** Basenames of compiler commands that indicate an MSVC-style (MSVC or clang-cl) compiler driver. */
	private static final Set<String> MSVC_COMPILER_COMMANDS = Set.of("cl", "cl.exe", "clang-cl", "clang-cl.exe");

	/**
	 * Reset on each new parse
	 */
	private ExternalAnalysisImportInfos result;

	/**
	 * Reset on each new parse
	 */
	private Map<Pair<CodeScopeName, String>, Optional<Pattern>> analysisProfileOptionPatternCache;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		super.resetState();
		// Only the result is cleared here; the pattern cache is replaced at the start of each
		// parse instead.
		this.result = null;
	}

	@Override
	protected void parseStringReportInternal(@Language("JSON") String report, @Nullable String reportPath)
			throws ReportParserException {
		result = new ExternalAnalysisImportInfos();
		// A fresh cache per parse, so patterns from an earlier report's analysis profiles are
		// never reused.
		analysisProfileOptionPatternCache = new HashMap<>();
		try {
			CompileCommandJson[] compileCommands = deserializeCompileCommandDatabase(report);
			Set<String> seenCompilationTargets = new HashSet<>();
			for (CompileCommandJson compileCommand : compileCommands) {
				LOGGER.debug("Parsing compile command: {}", compileCommand);
				// Only the first entry for a file is used, and later duplicates are logged and
				// dropped. Keys are the raw file strings, so two spellings of the same path both
				// pass.
				if (seenCompilationTargets.add(compileCommand.file())) {
					parseCommand(compileCommand).ifPresent(result::addInfo);
				} else {
					LOGGER.error(
							"Multiple entries in compilation database {} found for file {}. Skipping the entry.",
							reportPath, compileCommand.file());
				}
			}
		} catch (SolmeRioException e) {
			// Wraps deserialization and parsing failures so callers see a single exception type.
			throw new ReportParserException(e);
		}
	}

	/**
	 * Reads the contents of a compile command block and translates it into a
	 * {@link ExternalAnalysisImportInfoCompilationCommand} instance. This includes parsing the command into include
	 * paths and definitions, filtering out irrelevant options, and resolving include paths to uniform paths.
	 *
	 * @return A {@link Optional} of type {@link ExternalAnalysisImportInfoCompilationCommand} which carries all the
	 * information about the entry. The {@link Optional} will be empty if there is no matching path in the index (logs
	 * a warning).
	 * @throws ReportParserException if the entry has neither command nor arguments, or no compile command at all.
	 */
	private Optional<ExternalAnalysisImportInfoCompilationCommand> parseCommand(CompileCommandJson compileCommand)
			throws ReportParserException, StorageException {
		// Checked before the index lookup, so a malformed entry fails the whole parse even when
		// its file is not indexed.
		if (compileCommand.command() == null && compileCommand.arguments() == null) {
			throw new ReportParserException(
					"Both command and arguments are null for entry for file " + compileCommand.file() +
							", which is not allowed!");
		}

		String compileCommandFilePath =
				matchingPathsLookup.lookupBestPath(compileCommand.file(), PathLookupOptions.defaults()).orElse(null);
		if (compileCommandFilePath == null) {
			LOGGER.warn("Obtained external results for a file that is not in the index: {}", compileCommand.file());
			return Optional.empty();
		}

		final String codeDirectory;
		// Example: file "/work/src/foo/bar.c" matched to "foo/bar.c" gives the code directory
		// "/work/src/". If the uniform path is not a suffix of the file, no code directory is
		// used.
		if (compileCommand.file().endsWith(compileCommandFilePath)) {
			// The file path may carry a prefix in front of the uniform path, e.g. {workingDir}/foo/bar.c resolves to
			// foo/bar.c. This prefix is the code directory, which is used in resolveIncludePath().
			codeDirectory =
					compileCommand.file().substring(0, compileCommand.file().length() - compileCommandFilePath.length());
		} else {
			codeDirectory = null;
		}

		// After this call arguments is never null and command is null, so the requireNonNull below
		// always passes.
		compileCommand = compileCommand.withCompleteArguments();

		Iterator<String> argumentIterator = Arrays.stream(Objects.requireNonNull(compileCommand.arguments())).iterator();
		// An empty arguments list, or a command with only whitespace, splits to no tokens at all
		// and is rejected here.
		if (!argumentIterator.hasNext()) {
			throw new ReportParserException(
					"Compilation command entry for file " + compileCommand.file() + " has no compile command.");
		}

		CompilationCommand compilationCommand =
				parseCommand(compileCommand, compileCommandFilePath, argumentIterator, codeDirectory);
		return Optional.of(
				new ExternalAnalysisImportInfoCompilationCommand(compileCommandFilePath, compilationCommand));
	}

	/**
	 * Parses a {@link CompileCommandJson} object into a {@link CompilationCommand} object. It will resolve include
	 * paths and filter out irrelevant definitions based on the analysis profile of the file at
	 * {@code compileCommandFilePath}.
	 */
	private CompilationCommand parseCommand(CompileCommandJson compileCommand, String compileCommandFilePath,
			Iterator<String> argumentIterator, @Nullable String codeDirectory) throws StorageException {
		// The first token is always taken as the compiler, even if it looks like an option; its
		// basename also selects MSVC handling.
		String compilerCommand = normalizeCompilerCommand(argumentIterator.next());
		IncludePathDetail includePath = new IncludePathDetail();
		List<String> definitions = new ArrayList<>();
		List<String> otherOptions = new ArrayList<>();
		parseArguments(compileCommand, argumentIterator, includePath, definitions, otherOptions, codeDirectory,
				isMsvcCompiler(compilerCommand));
		// Filtering runs after resolution, so the profile patterns see resolved include paths and
		// complete definitions such as "-DFOO=1".
		filterParsedArguments(compileCommandFilePath, includePath, definitions);

		return new CompilationCommand(includePath, definitions, compilerCommand, otherOptions);
	}

	/** @return True if {@code compilerCommand} is an MSVC-style compiler driver (cl, clang-cl). */
	private static boolean isMsvcCompiler(String compilerCommand) {
		// Compared without case, so "CL.EXE" also counts as MSVC; only the basename after
		// normalization is checked.
		return MSVC_COMPILER_COMMANDS.contains(compilerCommand.toLowerCase(Locale.ROOT));
	}

	/**
	 * Parses the remaining compiler arguments into {@code includePath}, {@code definitions} and {@code otherOptions}.
	 * Include paths are resolved against the command's directory and the {@code codeDirectory}.
	 */
	private static void parseArguments(CompileCommandJson compileCommand, Iterator<String> argumentIterator,
			IncludePathDetail includePath, List<String> definitions, List<String> otherOptions,
			@Nullable String codeDirectory, boolean isMsvcCompiler) {
		while (argumentIterator.hasNext()) {
			var argument = argumentIterator.next();
			EIncludePathSearchType.MatchedIncludePathOption includeOption =
					EIncludePathSearchType.matchOption(argument).orElse(null);

			// Include options are checked first, so a token such as "/I..." is never treated as an
			// MSVC or macro option.
			if (includeOption != null) {
				// Arguments that are in the include path search options list
				String searchPath = parseIncludeSearchPath(argumentIterator, argument, includeOption.optionString());
				includePath.addToPath(includeOption.searchType(),
						resolveIncludePath(searchPath, compileCommand.directory(), codeDirectory));
			} else if (isMacroOption(argument)) {
				// Macro definitions and undefinitions
				joinMacroOptionValue(argumentIterator, argument).ifPresent(definitions::add);
			} else if (RELEVANT_CLANG_OPTIONS_WITH_ARG.contains(argument)) {
				// Compiler options whose value is the next argument: keep the option and its value together
				CCSMAssert.isTrue(argumentIterator.hasNext(),
						"Missing argument for the compiler option " + argument);
				// A missing value fails the assertion and is not silently skipped, unlike a bare
				// trailing macro option.
				otherOptions.add(argument);
				otherOptions.add(argumentIterator.next());
			} else if (isRelevantSingleTokenOption(argument, isMsvcCompiler)) {
				// Reached only after the include, macro and paired-value checks, so "-D"/"-U"
				// forms never end up in otherOptions.
				otherOptions.add(argument);
			} else if (argument.startsWith("--target=") && argument.length() > "--target=".length()) {
				// Target given together with its value in a single token
				otherOptions.add(argument);
			}
		}
	}

	/**
	 * Supports both "-I dir" (two tokens) and "-Idir"/"-I=dir" (one token); a leading '=' is
	 * stripped in every case.
	 */
	private static String parseIncludeSearchPath(Iterator<String> argumentIterator, String argument,
			String optionString) {
		String searchPath;
		// The option string is the whole token, so the path is the next token.
		if (argument.length() == optionString.length()) {
			// search paths separated by whitespace, like "-I /search/path"
			CCSMAssert.isTrue(argumentIterator.hasNext(),
					"Missing path for the compiler search path option " + argument);
			searchPath = argumentIterator.next();
		} else {
			searchPath = argument.substring(optionString.length());
		}

		// A path that is separated from the option by whitespace within the same argument may be quoted,
		// e.g. -I "a/b", so trim it and remove the quotes
		if (!searchPath.isBlank() && Character.isWhitespace(searchPath.charAt(0))) {
			// Example: the token "-I \"a/b\"" gives " \"a/b\"", which becomes "a/b".
			searchPath = StringUtils.removeDoubleQuotes(searchPath.trim());
		}

		// Example: "-I=inc" leaves "=inc" after the option, which becomes "inc".
		searchPath = StringUtils.stripPrefix(searchPath, "=");
		return searchPath;
	}

	/**
	 * Returns whether {@code argument} is a compiler option for macro definitions. Valid prefixes are '/' and '-' for
	 * CL and Clang, respectively.
	 *
	 * @see <a href="https://clang.llvm.org/docs/ClangCommandLineReference.html">clang command line reference</a>
	 * @see <a href="https://learn.microsoft.com/en-us/cpp/build/reference/d-preprocessor-definitions-cpp?view=msvc-170">CL
	 * macro definition option</a>
	 */
	private static boolean isMacroOption(String argument) {
		// Also matches any option starting with -D/-U/ /D/ /U, such as "-Dfoo" or "/Ufoo"; case
		// matters, so "-d" is not matched.
		return argument.length() >= 2 &&
				(argument.charAt(0) == '-' || argument.charAt(0) == '/') &&
				(argument.charAt(1) == 'D' || argument.charAt(1) == 'U');
	}

	private static Optional<String> joinMacroOptionValue(Iterator<String> argumentIterator, String macroOption) {
		// Value attached in the same token, e.g. "-DFOO=1", kept unchanged.
		if (macroOption.length() > 2) {
			return Optional.of(macroOption);
		} else if (!argumentIterator.hasNext()) {
			// A bare "-D" as the last token is dropped.
			return Optional.empty();
		}
		// Example: "-D" followed by "FOO=1" gives "-DFOO=1", the same form as the attached
		// spelling.
		return Optional.of(macroOption + argumentIterator.next());
	}

	/**
	 * Returns whether an argument consisting of a single token (i.e. a single argument string) is relevant to us, based
	 * on some relevance patterns and exclusions.
	 */
	private static boolean isRelevantSingleTokenOption(String argument, boolean isMsvcCompiler) {
		// Checked first, so an option such as "-fprofile-use=/a/b" is dropped even though it
		// matches "-f.+".
		if (hasPathInValue(argument)) {
			return false;
		}
		if (EXCLUDED_WARNING_OPTION.matcher(argument).matches()) {
			return false;
		}
		// MSVC-style options are only considered for MSVC-style compiler drivers.
		return isRelevantClangOption(argument) || (isMsvcCompiler && isRelevantMsvcOption(argument));
	}

	/** True if the option's value contains a file/directory path separator ({@code /}, {@code \}). */
	private static boolean hasPathInValue(String argument) {
		// Start at 1 to ignore an optional leading "/" (e.g. /std:c++latest), while still catching paths in the value.
		return argument.indexOf('/', 1) >= 0 || argument.indexOf('\\', 1) >= 0;
	}

	/** True if {@code argument} is a Clang/GCC option that should be kept in the arguments. */
	private static boolean isRelevantClangOption(String argument) {
		// Options whose value is a separate argument are not kept.
		if (CLANG_F_OPTIONS_WITH_SEPARATE_VALUE.contains(argument)) {
			return false;
		}
		// Each token is matched against every pattern; the set is small, so this linear scan is
		// cheap.
		return RELEVANT_CLANG_SINGLE_TOKEN_OPTIONS.stream().anyMatch(pattern -> pattern.matcher(argument).matches());
	}

	/** True if {@code argument} is a relevant MSVC-style option starting with {@code -} or {@code /}. */
	private static boolean isRelevantMsvcOption(String argument) {
		// Accepts a '-' prefix too, since clang-cl takes both spellings, e.g. "-std:c++17" as well
		// as "/std:c++17".
		if (argument.length() < 2 || (argument.charAt(0) != '/' && argument.charAt(0) != '-')) {
			return false;
		}

		String optionName = argument.substring(1);
		if (RELEVANT_MSVC_OPTIONS_WITHOUT_ARG.contains(optionName) ||
				MSVC_OPTIMIZATION_OPTION.matcher(optionName).matches()) {
			return true;
		}

		// A prefix with no value after it, such as "/std:", is not kept.
		return RELEVANT_MSVC_OPTION_VALUE_PREFIXES.stream()
				.anyMatch(prefix -> optionName.length() > prefix.length() && optionName.startsWith(prefix));
	}

	/**
	 * Filters out irrelevant include paths and macro definitions using the analysis profile of the report c/cpp
	 * element.
	 */
	private void filterParsedArguments(String path, IncludePathDetail includePath, List<String> definitions)
			throws StorageException {
		BasicTokenElementInfo tokenElementInfo = basicTokenElementIndex.getTokenElement(path);
		// Without token element info there is no code scope, so every include path and definition
		// is kept unfiltered.
		if (tokenElementInfo == null) {
			LOGGER.error(
					"Could not determine analysis profile for path '{}'. Skipping filtering of include paths and " +
							"macro definitions.\n",
					path);
			return;
		}
		CodeScopeName codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);
		filterIncludePath(codeScope, includePath);
		filterMacroDefinitions(codeScope, definitions);
	}

	/** Filters out irrelevant macro definitions using analysis profile {@code codeScope}. */
	private void filterMacroDefinitions(CodeScopeName codeScope, List<String> macroDefinitions)
			throws StorageException {
		applyPatternFromAnalysisProfileOption(codeScope, "Compilation Command: Macro Filter",
				macroFilterPattern -> macroDefinitions.removeIf(definition -> macroFilterPattern.matcher(definition)
						.matches()));
	}

	/**
	 * Filters out irrelevant include paths using analysis profile {@code codeScope}, based on the search path filter
	 * pattern obtained through the given analysis profile.
	 */
	private void filterIncludePath(CodeScopeName codeScope, IncludePathDetail includePath) throws StorageException {
		applyPatternFromAnalysisProfileOption(codeScope, "Compilation Command: Search Path Filter",
				includePath::removeSearchPathsWithMatching);
	}

	/**
	 * Applies the {@link java.util.regex.Pattern} obtained from the analysis profile of {@code codeScope} and the
	 * {@code optionName} to {@code consumer}. This is skipped if there is no pattern to obtain.
	 */
	private void applyPatternFromAnalysisProfileOption(CodeScopeName codeScope, String optionName,
			Consumer<Pattern> consumer) throws StorageException {
		Pair<CodeScopeName, String> cacheKey = Pair.createPair(codeScope, optionName);
		Optional<Pattern> cachedPattern = analysisProfileOptionPatternCache.get(cacheKey);
		// A null lookup means never computed; an empty Optional caches that the profile has no
		// value for this option, which avoids reloading the profile.
		if (cachedPattern == null) {
			AnalysisProfile analysisProfile =
					AnalysisProfileUtils.getEmbeddedAnalysisProfile(projectMetaIndex, codeScope);
			String optionValue = analysisProfile.getOptionValue(optionName);
			// The option value is compiled as a regex as given; an invalid pattern throws here and
			// aborts the parse.
			cachedPattern = Optional.ofNullable(optionValue).map(Pattern::compile);
			analysisProfileOptionPatternCache.put(cacheKey, cachedPattern);
		}
		cachedPattern.ifPresent(consumer);
	}

	/**
	 * Trims the {@code compilerExecutable} path to only the file name. Supports posix and windows paths: the last
	 * forward slash is used as separator if there is one, otherwise the last backslash. A separator at the beginning of
	 * the string is ignored.
	 */
	@VisibleForTesting
	static @NonNull String normalizeCompilerCommand(@NonNull String compilerExecutable) {
		int lastPathSeparatorIndex = compilerExecutable.lastIndexOf('/');
		// Greater than zero, not at least zero: for "/cl" no separator is used and the full string
		// is returned.
		if (lastPathSeparatorIndex > 0) {
			return compilerExecutable.substring(lastPathSeparatorIndex + 1);
		}
		// Backslashes are tried only when there is no usable forward slash, so a mixed
		// "C:\\x/y/cl" splits at the last '/'.
		lastPathSeparatorIndex = compilerExecutable.lastIndexOf('\\');
		if (lastPathSeparatorIndex > 0) {
			return compilerExecutable.substring(lastPathSeparatorIndex + 1);
		}
		return compilerExecutable;
	}


	/**
	 * A relative {@code includePath} is only cleaned. An absolute {@code includePath} is made relative to the command
	 * directory or the code directory if it starts with one of them, otherwise only its separators are normalized.
	 * Note that for more complex non-absolute paths (e.g. starting with {@code ../}), the path cleaning might lead to
	 * weird results (e.g. {@code other_dir/file.h} for {@code ../other_dir/file.h})!
	 */
	private static String resolveIncludePath(String includePath, String commandDirectory,
			@Nullable String codeDirectory) {
		// Drive-letter paths count as absolute only when the whole path matches the drive-letter
		// pattern.
		if (includePath.startsWith("/") || UniformPathUtils.DRIVE_LETTER_PATTERN.matcher(includePath).matches()) {
			// Absolute path: strip the command or code directory where possible
			return resolveAgainstCommandOrCodeDirectory(includePath, commandDirectory, codeDirectory);
		}

		return UniformPathUtils.cleanPath(includePath);
	}

	private static String resolveAgainstCommandOrCodeDirectory(String includePath, String commandDirectory,
			@Nullable String codeDirectory) {
		// A plain string prefix, so the directory "/a/b" also strips the start of "/a/bc/inc",
		// leaving "c/inc".
		if (includePath.startsWith(commandDirectory)) {
			return UniformPathUtils.cleanPath(StringUtils.stripPrefix(includePath, commandDirectory));
		} else if (codeDirectory != null && includePath.startsWith(codeDirectory)) {
			return UniformPathUtils.cleanPath(StringUtils.stripPrefix(includePath, codeDirectory));
		}
		// Absolute paths outside both directories stay absolute and only get their separators
		// normalized.
		return UniformPathUtils.normalizeAllSeparators(includePath);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		// Null before the first parse and after resetState.
		return result;
	}

	public static CompileCommandJson[] deserializeCompileCommandDatabase(@Language("JSON") String json) throws
			JsonSerializationException {
		// Expects the top-level JSON to be an array of compile command objects.
		return JsonUtils.deserializeFromJsonWithNullCheck(json, CompileCommandJson[].class);
	}
}
