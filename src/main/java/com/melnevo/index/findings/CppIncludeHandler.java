package com.melnevo.index.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.LanguageAdjustmentConfiguration;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * Utility class for resolving includes and using them to determine which include
 * files need to be given to include command of clang-tidy and cppcheck.
 */
public class CppIncludeHandler {

	private final BasicTokenElementIndex basicTokenElementIndex;
	private final CompileCommandIndex compileCommandIndex;
	private final FileIncludeLookup includeLookup;
	/**
	 * Cache of loaded include files keyed by uniform path. A null value is stored for paths
	 * missing from the token element index, so repeated misses skip the index lookup. Reads happen
	 * without the per-path lock, and writes happen under a per-path lock from the lock provider.
	 */
	private final Map<String, ShallowCodeFileRepresentation> cachedIncludeContent =
			Collections.synchronizedMap(new HashMap<>());
	private final ILockProvider lockProvider;
	/**
	 * Include directives parsed per uniform path. The public entry point fills this from the
	 * element's own text, so the recursive lookup by path finds the directives without scanning
	 * the file again.
	 */
	private final ConcurrentHashMap<String, List<IncludeDirective>> includeDirectivesCache = new ConcurrentHashMap<>();

	/** logging instance for this class. */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Clang nullability keywords. When a profile defines one of them as an empty macro, it is not
	 * passed to the external tool as -D, because the tool understands the keyword itself.
	 */
	private static final Set<String> NULL_ATTRIBUTES = Set.of("__nullable", "__nonnull", "__null_unspecified",
			"__nullable_result", "_Nullable", "_Nonnull", "_Null_unspecified", "_Nullable_result");
	/**
	 * These options make the compiler probe the host CPU, so they are dropped before the command
	 * is handed to external tools.
	 */
	private static final Set<String> NATIVE_CPU_OPTIONS = Set.of("-march=native", "-mtune=native", "-mcpu=native");
	/**
	 * Matches any language standard option in GCC style (-std=) or MSVC style (/std:).
	 */
	private static final Pattern LANGUAGE_STANDARD = Pattern.compile("[-/]std[=:].+");
	/**
	 * Matches only C++ standards, for example -std=c++17 or /std:gnu++20. Anything matched by the
	 * pattern above but not by this one is treated as a C standard.
	 */
	private static final Pattern CPP_LANGUAGE_STANDARD = Pattern.compile("[-/]std[=:](c|gnu)\\+\\+.+");

	public CppIncludeHandler(
			BasicTokenElementIndex basicTokenElementIndex,
			CompileCommandIndex compileCommandIndex, FileIncludeLookup includeLookup, ILockProvider lockProvider
	) {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.compileCommandIndex = compileCommandIndex;
		this.includeLookup = includeLookup;
		this.lockProvider = lockProvider;
	}

	/**
	 * Determines the files that must be provided as includes for the given code
	 * element to be analyzed successfully
	 *
	 * @param element The element for which we want to analyze the include paths.
	 * @return Provides a set of files that should be given to clang-tidy with
	 * --- include for the given code element to be analyzed successfully.
	 */
	public Set<IncludeFile> determineRelevantIncludeFiles(BasicTokenElementInfo element,
														  Set<String> seenIncludes,
														  List<String> resolvedIncludeSearchPaths) throws StorageException {
		// The directives are cached from the full element before converting it to the shallow
		// form, so later lookups by this uniform path hit the cache and do not tokenize the
		// shallow text.
		cacheIncludeDirectivesFromElement(element);
		ShallowCodeFileRepresentation shallowCodeRepresentation = ShallowCodeFileRepresentation.fromBasicTokenElementInfo(element);
		return determineRelevantIncludeFiles(shallowCodeRepresentation, seenIncludes, resolvedIncludeSearchPaths);
	}

	/**
	 * See {@link #determineRelevantIncludeFiles(BasicTokenElementInfo, Set, List)}.
	 *
	 * @param seenIncludes
	 * Keeping track of the seen includes to avoid infinite recursion. When parsing includes, we find all includes from the trees of all their includes.
	 * We do that by recursively calling {@link #determineRelevantIncludeFiles(ShallowCodeFileRepresentation, Set, List)} on all included files.
	 * As header files commonly include themselves, we could recursively parse any header file in our ShallowCodeFileRepresentation.
	 * Therefore we need to keep a set of all includes we have seen in our recursive parsing of include trees.
	 */
	private Set<IncludeFile> determineRelevantIncludeFiles(ShallowCodeFileRepresentation element,
														   Set<String> seenIncludes,
														   List<String> resolvedIncludeSearchPaths) throws StorageException {
		Set<IncludeFile> relevantFiles = new HashSet<>();
		var includeDirectives = getIncludeDirectivesFromElement(element);
		for (IncludeDirective includeDirective : includeDirectives) {
			// Deduplication uses the raw include text, not the resolved file. Two directives with
			// the same text in different directories count as one, and a repeated include anywhere
			// in the tree is followed only once, which also ends cycles. The caller's set is
			// changed in place.
			if (!seenIncludes.add(includeDirective.getIncludedFilePath())) {
				continue;
			}
			Optional<IncludeFile> includeFile =
					resolveIncludeFile(includeDirective, element.uniformPath(), resolvedIncludeSearchPaths, true);
			if (includeFile.isPresent()) {
				String includeUniformPath = includeFile.get().uniformPath;
				ShallowCodeFileRepresentation includeElement = loadIncludeElement(includeUniformPath);
				// An include is reported only when it is present in the token element index.
				// Headers found on disk but not indexed are skipped, and so is their subtree.
				if (includeElement != null) {
					relevantFiles.add(includeFile.get());
					relevantFiles.addAll(determineRelevantIncludeFiles(includeElement, seenIncludes, resolvedIncludeSearchPaths));
				}
			}
		}
		return relevantFiles;
	}

	/** Returns include directives from token element. Uses cached values if possible. */
	private List<IncludeDirective> getIncludeDirectivesFromElement(ShallowCodeFileRepresentation element) {
		// computeIfAbsent makes concurrent callers tokenize a given path at most once.
		return includeDirectivesCache.computeIfAbsent(element.uniformPath(), path ->
				IncludeDirective.createFromTokens(getTokens(element)));
	}

	private void cacheIncludeDirectivesFromElement(BasicTokenElementInfo element) {
		includeDirectivesCache.computeIfAbsent(element.getUniformPath(), path ->
				IncludeDirective.createFromTokens(ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath())));
	}

	/**
	 * Resolves an include directive to a file on disk.
	 *
	 * @param ignoreIncludeNext
	 * If set, ignore #include_next and just treat it as #include. This is useful when resolving the header files
	 * resulting from such a directive.
	 * Example:
	 * /usr/local/include/foo.h contains `#include_next <bob.h>`
	 * /src/include/foo.h
	 * When requesting all includes for this file /src/include/foo.h we would otherwise find /usr/local/include/bob.h,
	 * but that doesn't make sense, /src/include/bob.h doesn't even exist. Therefore, we ignore it here.
	 */
	@VisibleForTesting
	Optional<IncludeFile> resolveIncludeFile(
			IncludeDirective includeDirective, String includingUniformPath, List<String> includeSearchPaths,
			boolean ignoreIncludeNext
	) {
		var finalIncludeDirective = includeDirective;
		if (ignoreIncludeNext && includeDirective.isIncludeNext()) {
			finalIncludeDirective = includeDirective.createCopyIgnoringIncludeNext();
		}

		// The standard C lookup is tried first. Its result needs no extra -I path, so
		// requiredIncludePathForHeuristicInclude stays null.
		String includeUniformPath = includeLookup.resolveIncludeToUniformPathWithCStandardLookup(finalIncludeDirective,
				includingUniformPath, includeSearchPaths, false).orElse(null);

		if (includeUniformPath != null) {
			return Optional.of(new IncludeFile(includeUniformPath, null));
		}

		// Lookup based on heuristics with relative path detection
		includeUniformPath =
				includeLookup.resolveIncludeToUniformPathWithHeuristic(finalIncludeDirective, includingUniformPath)
						.orElse(null);
		if (includeUniformPath != null) {
			// Only the heuristic lookup records an include path, so that the external tool can
			// find the header itself.
			return Optional.of(new IncludeFile(includeUniformPath,
					determineNecessaryIncludePath(finalIncludeDirective.getIncludedFilePath(), includeUniformPath)));
		}
		return Optional.empty();
	}

	/**
	 * For some includes, clang-tidy has some trouble finding the header files. Therefore, we provide them as second
	 * step explicitly. If the include is a relative include and already uses a partial path, providing the containing
	 * directory here is not enough, instead we need to give the full path, e.g., {@code -I src/}. However, given an
	 * include {@code a/b/private/x.h} and artifact path {@code a/b/src/private/x.h} as the containing directory we
	 * would provide {@code a/b/src} as include path. Therefore, we make sure that the relative include is not repeated
	 * in the provided include path.
	 */
	private static String determineNecessaryIncludePath(String includedName, String actualIncludedFilePath) {
		String cleanIncludedName = UniformPathUtils.cleanPath(includedName);
		// Example: include "srcgen/Module.h" resolved to "src/demo/srcgen/Module.h" gives
		// "src/demo/". The result keeps the trailing separator. If the cleaned include name is not
		// a suffix of the path, the parent directory of the file is used instead.
		if (actualIncludedFilePath.endsWith(cleanIncludedName)) {
			return StringUtils.stripSuffix(actualIncludedFilePath, cleanIncludedName);
		}
		return UniformPathUtils.getParentPath(actualIncludedFilePath);
	}

	private static List<IToken> getTokens(ShallowCodeFileRepresentation element) {
		return ScannerUtils.getTokens(element.textContent(), element.language(), element.uniformPath());
	}

	ShallowCodeFileRepresentation loadIncludeElement(String includeUniformPath) throws StorageException {
		// This first check runs without the lock, which lets cached hits avoid locking. A cached
		// null cannot be told apart from a miss here, so paths that are not indexed always take
		// the locked path.
		ShallowCodeFileRepresentation includeElement = cachedIncludeContent.get(includeUniformPath);
		if (includeElement != null) {
			return includeElement;
		}

		Lock lock = lockProvider.obtainLock(includeUniformPath);
		lock.lock();
		try {
			// The cache is checked again under the lock because another thread may have loaded the
			// path while this one waited.
			includeElement = cachedIncludeContent.get(includeUniformPath);
			if (includeElement != null) {
				return includeElement;
			}
			BasicTokenElementInfo includedElement = basicTokenElementIndex.getTokenElement(includeUniformPath);
			if (includedElement != null) {
				includeElement = ShallowCodeFileRepresentation.fromBasicTokenElementInfo(includedElement);
			}
			// Null is cached as well, to record that the path has no token element.
			cachedIncludeContent.put(includeUniformPath, includeElement);
			return includeElement;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Determines the compiler arguments necessary for running cppcheck or clang-tidy on the given code element.
	 * Each resulting compiler argument will need to be prefixed with --extra-arg= when working with clang-tidy.
	 */
	public List<String> determineCompilerCommands(BasicTokenElementInfo element,
												  Set<IncludeFile> relevantIncludeFiles,
												  CppTranslationUnitInputs inputs,
												  List<MacroDefinition> macros) throws StorageException {
		List<String> localCompilerArguments = new ArrayList<>();

		String uniformPath = element.getUniformPath();
		// Only this one path is requested. When no entry exists, the default compilation command
		// is used, so the argument list always starts with a compiler.
		CompilationCommand compilationCommand =
				compileCommandIndex.getCommands(List.of(uniformPath)).stream().filter(Objects::nonNull).findAny()
						.orElse(CompilationCommand.getDefaultCompilationCommand());

		// The compiler comes first, followed by its own options. Target, language, include paths
		// and defines are appended after them, and heuristic -I paths come last.
		localCompilerArguments.add(compilationCommand.getCompilerCommand());
		localCompilerArguments.addAll(selectOptionsForExternalTools(compilationCommand.getOtherOptions(), element.getLanguage()));

		addTargetTripleIfMissing(localCompilerArguments, inputs.targetTripleDetail(), uniformPath);

		// prepend language to avoid file extension based detection to take place:
		getLanguageArgument(element).ifPresent(localCompilerArguments::addLast);

		localCompilerArguments.addAll(inputs.buildExternalToolIncludePathOptions());

		// Add defines from #defines at beginning of compiled files (e.g. added by profile definition while parsing file)
		localCompilerArguments.addAll(getArgumentsFromMacroDefinitions(macros));

		// If after the computation of the local compiler arguments there were any includes
		// that required an additional include path, add it to the compiler command.
		Set<String> heuristicResolutionIncludePaths = new HashSet<>();
		for (IncludeFile includeFile : relevantIncludeFiles) {
			if (includeFile.requiredIncludePathForHeuristicInclude != null) {
				heuristicResolutionIncludePaths.add(includeFile.requiredIncludePathForHeuristicInclude);
			}
		}
		for (String heuristicResolutionIncludePath : heuristicResolutionIncludePaths) {
			// Example: a required path "src/demo/" becomes "-I./src/demo/". The contains check
			// avoids duplicates, since the set already removed repeats among the heuristic paths.
			String additionalIncludePath = "-I." + UniformPathUtils.SEPARATOR + heuristicResolutionIncludePath;
			if (!localCompilerArguments.contains(additionalIncludePath)) {
				localCompilerArguments.add(additionalIncludePath);
			}
		}
		return localCompilerArguments;
	}

	private static List<String> selectOptionsForExternalTools(List<String> otherOptions, ELanguage forcedLanguage) {
		return otherOptions.stream().filter(option -> !NATIVE_CPU_OPTIONS.contains(option))
				.filter(option -> !conflictsWithForcedLanguage(option, forcedLanguage)).toList();
	}

	private static boolean conflictsWithForcedLanguage(String option, ELanguage forcedLanguage) {
		if (!LANGUAGE_STANDARD.matcher(option).matches()) {
			return false;
		}
		// A standard option is dropped when its language family differs from the element's
		// language. For example, -std=c++17 is dropped for a C file and -std=c11 for a C++ file.
		// Options that are not standard options are always kept.
		return CPP_LANGUAGE_STANDARD.matcher(option).matches() != forcedLanguage.isCppOrObjectiveCpp();
	}

	/**
	 * Add the target triple of the given target triple element detail if it's not already defined in the compilation database.
	 */
	private static void addTargetTripleIfMissing(List<String> args,
												 @Nullable TargetTripleElementDetail targetTripleElementDetail,
												 String uniformPath) {
		String targetTriple = null;
		if (targetTripleElementDetail != null) {
			targetTriple = targetTripleElementDetail.getTargetTriple();
		}

		if (targetTriple == null || targetTriple.isEmpty()) {
			return;
		}

		// A target from the compilation database takes precedence over the profile target. Both
		// the "-target" form and the "--target=" form are detected.
		if (args.stream().anyMatch(arg -> arg.equals("-target") || arg.startsWith("--target="))) {
			LOGGER.warn(
					"Skipping target defined in the profile/code scope, since there's a target argument already defined " +
							"in the compilation database for uniform path {}", uniformPath);
			return;
		}
		args.addLast("--target=" + targetTriple);
	}

	private static Optional<String> getLanguageArgument(BasicTokenElementInfo element) {
		ELanguage detectedLanguage = element.getLanguage();
		if (!detectedLanguage.isCppOrC() && !detectedLanguage.isObjectiveCOrObjectiveCpp()) {
			LOGGER.error("Running cppcheck or clang-tidy on file that is not detected as C/C++/Objective-C/Objective-C++. Uniform path: {}",
					element.getUniformPath());
			return Optional.empty();
		}
		// This is a single argument containing a space. tokenizeShellArgument later splits it into
		// "-x" and the language name when the compilation database is written.
		return Optional.of("-x " + detectedLanguage.getReadableName().toLowerCase());
	}

	private static List<String> getArgumentsFromMacroDefinitions(List<MacroDefinition> macroDefinitions) {
		if (macroDefinitions == null || macroDefinitions.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<String> arguments = new ArrayList<>();

		for (MacroDefinition definition : macroDefinitions) {
			// __cplusplus is skipped because the compiler defines it from the language. Melnevo
			// assert macros are skipped as well.
			if (!"__cplusplus".equals(definition.macroName)
					&& !LanguageAdjustmentConfiguration.isMelnevoAssertMacro(definition)
					&& !(NULL_ATTRIBUTES.contains(definition.macroName) && definition.replacementList.isEmpty())) {
				arguments.add(definition.formatAsDCompilerParameter());
			}
		}

		return arguments;
	}

	public static void writeCompilationDb(File directory, File compilationDatabase,
										  List<String> compilerCommandAndArguments,
										  String mainFile, Charset encoding) throws IOException {
		JsonNodeFactory factory = JsonNodeFactory.instance;

		ArrayNode jsonRoot = factory.arrayNode();
		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		fileNode.set("directory", factory.textNode(directory.getAbsolutePath()));

		// Build arguments array, splitting each argument at whitespace outside of double quotes
		ArrayNode argumentsNode = factory.arrayNode();
		for (String argument : compilerCommandAndArguments) {
			// Each argument may hold several words, such as "-x c++". Quotes group words together
			// and are removed.
			for (String argumentFragment : tokenizeShellArgument(argument)) {
				argumentsNode.add(factory.textNode(argumentFragment));
			}
		}
		// The main file goes last in "arguments", and the same value is also used for "file".
		argumentsNode.add(factory.textNode(mainFile));
		fileNode.set("arguments", argumentsNode);
		fileNode.set("file", factory.textNode(mainFile));

		FileSystemUtils.writeFile(compilationDatabase.toPath(), jsonRoot.toPrettyString(), encoding);
	}

	/**
	 * Splits the given argument into fragments at whitespace characters, unless those characters are enclosed in quotes.
	 * Double quotes are dropped. Does not handle escaped quotes or escape sequences.
	 */
	@VisibleForTesting
	static List<String> tokenizeShellArgument(String input) {
		List<String> fragments = new ArrayList<>();
		StringBuilder fragment = new StringBuilder();
		boolean insideDoubleQuotes = false;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c == '"') {
				// Quote characters only toggle the quoting state and are never copied. Example: a
				// "b c" d gives [a, b c, d]. An unmatched quote keeps the rest of the input in one
				// fragment.
				insideDoubleQuotes = !insideDoubleQuotes;
				continue;
			} else if (Character.isWhitespace(c) && !insideDoubleQuotes) {
				// Repeated whitespace yields no empty fragments. Input that is empty or all
				// whitespace gives an empty list.
				if (!fragment.isEmpty()) {
					fragments.add(fragment.toString());
					fragment.setLength(0);
				}
				continue;
			}
			fragment.append(c);
		}
		if (!fragment.isEmpty()) {
			fragments.add(fragment.toString());
		}
		return fragments;
	}

	/**
	 * Returns the compiler arguments to add the directories as `-I` arguments as CodeScopeAware<List<String>> for all
	 * relevant CodeScopeNames.
	 * Default C/C++ include paths, like /usr/include can be excluded with includeStandardLibraryPaths=false.
	 */
	public static CodeScopeAware<List<String>> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex,
																						  Set<CodeScopeName> relevantCodeScopeNames,
																						  boolean includeStandardLibraryPaths) throws StorageException {
		CodeScopeAware<List<String>> result = CodeScopeAware.empty();
		CppSystemIncludeDirectories includeDirectoriesByScope =
				metaIndex.getValue(CppSystemIncludeDirectories.class);

		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			List<String> compilerArguments =
					determineCompilerIncludeDirArgumentsForScope(includeDirectoriesByScope, codeScopeName,
							includeStandardLibraryPaths);
			result.setValue(codeScopeName, compilerArguments);
		}

		return result;
	}

	private static List<String> determineCompilerIncludeDirArgumentsForScope(
			CppSystemIncludeDirectories includeDirectoriesByScope,
			CodeScopeName codeScopeName, boolean includeStandardLibraryPaths) throws StorageException {
		// Scopes without recorded system directories still get -I. so that the working directory
		// is searched.
		if (includeDirectoriesByScope == null ||
				!includeDirectoriesByScope.getDirectoriesForAllCodeScopes().contains(codeScopeName)) {
			// Adding '-I.' in case these includes cannot be found:
			return Collections.singletonList("-I.");
		}

		List<String> systemIncludeDirectories = includeDirectoriesByScope.getDirectoriesForAllCodeScopes().getValue(codeScopeName);
		if (!includeStandardLibraryPaths) {
			// Drop the known default standard library directories
			systemIncludeDirectories = systemIncludeDirectories.stream()
					.filter(Predicate.not(CppSystemIncludeDirectories.DEFAULT_DIRECTORIES::contains))
					.toList();
		}
		return toCompilerIncludeArguments(systemIncludeDirectories);
	}

	private static List<String> toCompilerIncludeArguments(List<String> directories) {
		List<String> compilerArguments = new ArrayList<>();
		// The -I. entry always comes before the system directories.
		compilerArguments.add("-I.");
		for (String directory : directories) {
			compilerArguments.add("-I" + directory);
		}

		return compilerArguments;
	}

	/**
	 * Represents the resolved include.
	 */
	@IndexValueClass
	public record IncludeFile(
			@JsonProperty String uniformPath,
			/**
			 * If the resolved include was resolved via the heuristic detection for partial includes
			 * this value contains the required include path to successfully resolve it.
			 * For example a given include <code>srcgen/Module.h</code> will be resolved to the uniform path
			 * <code>src/my/macro/demo/srcgen/Module.h</code>. The include path that is needed then (for clang-tidy) is the
			 * <code>src/my/macro/demo</code>. This result is only returned if this is the necessary include path
			 * Otherwise this value is null.
			 */
			@JsonProperty
			@Nullable String requiredIncludePathForHeuristicInclude) implements Serializable {

		@JsonCreator
		public IncludeFile {}

		@JsonProperty
		@Override
		public @Nullable String requiredIncludePathForHeuristicInclude() {
			return requiredIncludePathForHeuristicInclude;
		}
	}
}
