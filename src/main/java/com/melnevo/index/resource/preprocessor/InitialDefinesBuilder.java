package com.melnevo.index.resource.preprocessor;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.melnevo.index.configuration.CompilerDefines;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;

import eu.galriro.check.framework.preprocessor.c.IncludeDirectiveMatcher;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Builds the lists of {@link MacroDefinition}s that form the initial defines of a preprocessor run: the macros
 * defined in the analysis profile, the platform defines derived from the target triple, and the defines and
 * undefines given as compile command arguments.
 * <p>
 * Profile and platform macros are cached per prepend text. Prepend texts whose evaluation depends on the path of
 * the preprocessed file are not cached; they are remembered as path-dependent instead.
 */
public class InitialDefinesBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Bounded cache for the profile macros, keyed on {@link PrependTextKey}. Only prepend texts that do not depend
	 * on the path of the preprocessed file are cached.
	 */
	private static final Cache<PrependTextKey, ProfileMacros> PROFILE_MACRO_CACHE = Caffeine.newBuilder()
			.maximumSize(100)
			.build();

	/**
	 * Prepend texts that were found to be path-dependent.
	 *
	 * @see #buildPathDependentProfileDefinesOverride
	 */
	private static final Set<PathDependenceKey> KNOWN_PATH_DEPENDENT_TEXTS =
			ConcurrentHashMap.newKeySet();

	/**
	 * Matches directives whose keyword ends in "define", such as "#define" and "#undefine"; tokens
	 * that match are skipped by isPathDependent, so anything inside them never makes a text
	 * path-dependent.
	 */
	private static final Pattern MACRO_DEFINITION_DIRECTIVE_PATTERN =
			Pattern.compile("^\\s*#\\s*\\w*define\\b");
	/**
	 * Detects {@code __has_include(...)} calls. Matched as a substring within each token's text, since a directive
	 * such as {@code #if __has_include(<foo.h>)} may arrive as a single token.
	 */
	private static final Pattern HAS_INCLUDE_CALL_PATTERN =
			Pattern.compile("\\b__has_include\\s*\\(");
	private static final Pattern FILE_MATCHES_CALL_PATTERN =
			Pattern.compile("\\b__TEAMSCALE_FILE_MATCHES\\s*\\(");

	/**
	 * Fixed pseudo-path used as the uniform path for preprocessor runs that are not tied to a file.
	 */
	private static final String SYNTHETIC_UNIFORM_PATH = "<initial-defines-cache>";

	/**
	 * Placeholder location for {@link MacroDefinition}s created from compile command define arguments.
	 */
	private static final TextRegionLocation COMPILE_COMMAND_DEFINE_LOCATION =
			new TextRegionLocation("##compilation database compile command argument##", 0, 0, 1, 1);

	private final TokenPreprocessor preprocessor;

	public InitialDefinesBuilder(TokenPreprocessor preprocessor) {
		this.preprocessor = Objects.requireNonNull(preprocessor);
	}

	/**
	 * Precomputes the profile-level macros for the given inputs and stores them in {@link #PROFILE_MACRO_CACHE}, so
	 * that subsequent {@link #buildCodeScopePreprocessorInputs} calls for the same key find them. Path-dependent
	 * prepend texts are only recorded in {@link #KNOWN_PATH_DEPENDENT_TEXTS} and are handled per file via
	 * {@link #buildPathDependentProfileDefinesOverride}.
	 */
	public void precomputeFor(ELanguage language, String userDefinesText, String effectiveTargetTriple) {
		// Path-dependent prepend texts yield per-file results that cannot be cached.
		PathDependenceKey pathKey = new PathDependenceKey(userDefinesText, effectiveTargetTriple);
		// Checked before the cache, so path-dependent texts are never scanned again. The key has
		// no language, so one path-dependent result covers every language with the same texts and
		// triple.
		if (KNOWN_PATH_DEPENDENT_TEXTS.contains(pathKey)) {
			return;
		}

		PrependTextKey key = new PrependTextKey(language, userDefinesText, effectiveTargetTriple);
		if (PROFILE_MACRO_CACHE.getIfPresent(key) != null) {
			return;
		}

		List<IToken> scannedTokens = scanPrependTokens(language, userDefinesText,
				platformDefinesTextForTriple(effectiveTargetTriple, language));

		// A path-dependent text is recorded and returned without caching, so later lookups see it
		// only through KNOWN_PATH_DEPENDENT_TEXTS.
		if (isPathDependent(scannedTokens)) {
			KNOWN_PATH_DEPENDENT_TEXTS.add(pathKey);
			return;
		}

		LOGGER.debug("Caching profile macros for language={} ({} tokens)",
				language, scannedTokens.size());
		// Preprocessed with the synthetic path and an empty include path, which is only valid
		// because path-dependent texts were filtered out above.
		PROFILE_MACRO_CACHE.put(key,
				preprocessAndPartition(SYNTHETIC_UNIFORM_PATH, List.of(), scannedTokens, effectiveTargetTriple));
	}

	/**
	 * Derives the profile-level {@link MacroDefinition}s for
	 * {@link CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs}: macros defined in the profile
	 * (default defines) and macros defined based on the target triple. Results are cached per
	 * {@link PrependTextKey}.
	 * <p>
	 * If the prepend text is path-dependent, empty macro lists are returned and the inputs are flagged accordingly;
	 * such files go through {@link #buildPathDependentProfileDefinesOverride} instead.
	 */
	public CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs buildCodeScopePreprocessorInputs(
			ELanguage language,
			String userDefinesText,
			List<IncludeSearchPathEntry> systemIncludePaths,
			String effectiveTargetTriple) {
		PrependTextKey key = new PrependTextKey(language, userDefinesText, effectiveTargetTriple);
		// The cache is checked before the path-dependence set; a key only reaches the cache if it
		// was not path-dependent, so the order does not change the result.
		ProfileMacros cached = PROFILE_MACRO_CACHE.getIfPresent(key);
		if (cached != null) {
			return new CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs(
					cached.profileUserDefines(), cached.profileTargetTripleDefines(),
					systemIncludePaths, false);
		}

		// Prepend texts already known to be path-dependent are not scanned again.
		PathDependenceKey pathKey = new PathDependenceKey(userDefinesText, effectiveTargetTriple);
		if (KNOWN_PATH_DEPENDENT_TEXTS.contains(pathKey)) {
			return new CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs(
					List.of(), List.of(), systemIncludePaths, true);
		}

		List<IToken> scannedTokens = scanPrependTokens(language, userDefinesText,
				platformDefinesTextForTriple(effectiveTargetTriple, language));

		// Returns empty macro lists with the flag set to true; callers must then use
		// buildPathDependentProfileDefinesOverride for each file.
		if (isPathDependent(scannedTokens)) {
			KNOWN_PATH_DEPENDENT_TEXTS.add(pathKey);
			return new CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs(
					List.of(), List.of(), systemIncludePaths, true);
		}

		ProfileMacros macros = preprocessAndPartition(
				SYNTHETIC_UNIFORM_PATH, List.of(), scannedTokens, effectiveTargetTriple);
		// Two threads may compute the same key at once; both store equal results, so the race only
		// wastes work.
		PROFILE_MACRO_CACHE.put(key, macros);

		return new CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs(
				macros.profileUserDefines(), macros.profileTargetTripleDefines(),
				systemIncludePaths, false
		);
	}

	/**
	 * Computes the {@link MacroDefinition}s for a single file whose prepend text is path-dependent. The result is
	 * file-specific and therefore not cached.
	 */
	public List<MacroDefinition> buildPathDependentProfileDefinesOverride(
			ELanguage language,
			String uniformPath,
			List<String> includePath,
			String userDefinesText,
			String effectiveTargetTriple) {
		List<IToken> scannedTokens = scanPrependTokens(language, userDefinesText,
				platformDefinesTextForTriple(effectiveTargetTriple, language));
		// Returns all macros unpartitioned, unlike preprocessAndPartition, because the result is
		// not split into user and target-triple defines.
		return preprocessor.preprocess(uniformPath, includePath, scannedTokens, effectiveTargetTriple);
	}

	/**
	 * Translates the define and undefine arguments of a compile command into {@link MacroDefinition}s and undefined
	 * macro names. Both the {@code -D}/{@code -U} and the {@code /D}/{@code /U} forms are supported; later
	 * arguments override earlier ones.
	 */
	public static CompileCommandMacros buildCompileCommandMacros(
			ELanguage language,
			CompilationCommand compilationCommand) {
		if (compilationCommand == null) {
			return CompileCommandMacros.empty();
		}

		LinkedHashMap<String, MacroDefinition> definedByName = new LinkedHashMap<>();
		LinkedHashSet<String> currentlyUndefined = new LinkedHashSet<>();
		for (String definition : compilationCommand.getDefinitions()) {
			// Undefine arguments are checked first. Each prefix is exactly two characters, which
			// is why substring(2) strips "-U", "/U", "-D" or "/D".
			if (isUndefineArgument(definition)) {
				String name = definition.substring(2);
				definedByName.remove(name);  // an undefine cancels any earlier define of the same name
				// The name stays in the undefine list even after a later define removes it, so the
				// final lists reflect only the last argument for each name.
				currentlyUndefined.add(name);
				continue;
			}
			if (!isDefineArgument(definition)) {
				// ignore all other compiler options
				continue;
			}
			// An argument of just "-D" passes an empty string to the parser, which becomes " 1".
			MacroDefinition macro = parseDefineArgument(definition.substring(2), language);
			definedByName.put(macro.macroName, macro);  // later defines overwrite earlier ones, like "-Dfoo -Dfoo=12"
			// With "-Ufoo -Dfoo=2", foo ends up defined and not undefined; with "-Dfoo -Ufoo", the
			// reverse.
			currentlyUndefined.remove(macro.macroName);
		}
		return new CompileCommandMacros(
				new ArrayList<>(definedByName.values()),
				new ArrayList<>(currentlyUndefined));
	}

	private ProfileMacros preprocessAndPartition(
			String uniformPath, List<String> includePath, List<IToken> scannedTokens, String effectiveTargetTriple) {
		List<MacroDefinition> all = preprocessor.preprocess(uniformPath, includePath, scannedTokens,
				effectiveTargetTriple);
		List<MacroDefinition> userDefines = new ArrayList<>();
		List<MacroDefinition> targetTripleDefines = new ArrayList<>();
		for (MacroDefinition macro : all) {
			// The origin of a macro is only known through the origin id used when scanning the prepend texts.
			String origin = macro.macroDeclarationLocation.getUniformPath();
			// This string must match the origin id passed in scanPrependTokens; if the two differ,
			// every macro is counted as a user define.
			if ("platform specific defines".equals(origin)) {
				targetTripleDefines.add(macro);
			} else {
				userDefines.add(macro);
			}
		}
		return new ProfileMacros(userDefines, targetTripleDefines);
	}

	/**
	 * Converts the text after "-D" into "#define" body syntax. "FOO=1=2" becomes "FOO 1=2", since
	 * only the first '=' splits; "FOO" becomes "FOO 1"; "FOO=" becomes "FOO " with an empty value.
	 */
	private static MacroDefinition parseDefineArgument(String defineWithoutPrefix, ELanguage language) {
		int firstEqualsIndex = defineWithoutPrefix.indexOf('=');
		String defineText;
		if (firstEqualsIndex != -1) {
			defineText = defineWithoutPrefix.substring(0, firstEqualsIndex)
					+ " "
					+ defineWithoutPrefix.substring(firstEqualsIndex + 1);
		} else {
			defineText = defineWithoutPrefix + " 1";
		}

		return MacroDefinition.parseMacroDefinition(defineText, COMPILE_COMMAND_DEFINE_LOCATION, language);
	}

	/**
	 * Returns the platform defines for the given target triple (see
	 * {@link CompilerDefines#getDefinesByTargetTripleString}) formatted as text.
	 */
	private static String platformDefinesTextForTriple(String effectiveTargetTriple, ELanguage language) {
		return CompilerDefines.formatDefines(
				CompilerDefines.getDefinesByTargetTripleString(effectiveTargetTriple, language));
	}

	/**
	 * Scans the platform defines followed by the user defines into a single token list, with the origin of each
	 * part recorded in its tokens.
	 */
	private static List<IToken> scanPrependTokens(
			ELanguage language, String userDefinesText, String platformDefinesText) {
		// Platform tokens come first so that user defines are processed after them and can
		// redefine platform macros.
		List<IToken> platformTokens = scanWithOrigin(language, platformDefinesText, "platform specific defines");
		List<IToken> userTokens = scanWithOrigin(language, userDefinesText, "default defines (analysis profile)");

		// When one side is empty the other list is returned as is, without copying.
		if (platformTokens.isEmpty()) {
			return userTokens;
		}
		if (userTokens.isEmpty()) {
			return platformTokens;
		}

		List<IToken> combined = new ArrayList<>(platformTokens.size() + userTokens.size());
		combined.addAll(platformTokens);
		combined.addAll(userTokens);
		return combined;
	}

	private static List<IToken> scanWithOrigin(ELanguage language, String text, String originId) {
		// An empty text gives no tokens. A null text throws here; the record keys enforce non-null
		// texts in the public paths.
		if (text.isEmpty()) {
			return Collections.emptyList();
		}
		return ScannerUtils.getTokens(text, language, originId);
	}

	/**
	 * Returns true when the scanned tokens need the context of an actual file to be evaluated: an include
	 * directive, a {@code __has_include} call or a {@code __MELNEVO_FILE_MATCHES} call outside of a macro
	 * definition directive.
	 */
	static boolean isPathDependent(List<IToken> tokens) {
		for (IToken token : tokens) {
			String text = token.getText();
			// Whole-token matching: a token holding a define directive is skipped entirely, even
			// if it contains other text.
			if (MACRO_DEFINITION_DIRECTIVE_PATTERN.matcher(text).find()) {
				// For example, __has_include may appear within a #define directive, which is not evaluated here.
				continue;
			}
			// Any single match is enough; the remaining tokens are not inspected.
			if (new IncludeDirectiveMatcher(token).match()
					|| HAS_INCLUDE_CALL_PATTERN.matcher(text).find()
					|| FILE_MATCHES_CALL_PATTERN.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDefineArgument(String definition) {
		return definition.startsWith("-D") || definition.startsWith("/D");
	}

	private static boolean isUndefineArgument(String definition) {
		return definition.startsWith("-U") || definition.startsWith("/U");
	}

	/**
	 * Cache key; records give the value-based equals and hashCode the cache needs. The null checks
	 * make a null argument fail at key creation rather than inside the cache.
	 */
	private record PrependTextKey(ELanguage language, String userDefinesText, String effectiveTargetTriple) {
		PrependTextKey {
			Objects.requireNonNull(language);
			Objects.requireNonNull(userDefinesText);
			Objects.requireNonNull(effectiveTargetTriple);
		}
	}

	private record PathDependenceKey(String userDefinesText, String effectiveTargetTriple) {
		PathDependenceKey {
			Objects.requireNonNull(userDefinesText);
			Objects.requireNonNull(effectiveTargetTriple);
		}
	}

	private record ProfileMacros(
			List<MacroDefinition> profileUserDefines,
			List<MacroDefinition> profileTargetTripleDefines) {
	}

	/**
	 * Macros defined and undefined by the arguments of a compile command.
	 */
	public record CompileCommandMacros(List<MacroDefinition> defines, List<String> undefines) {

		/**
		 * A shared immutable instance returned for a null compile command; its lists cannot be
		 * modified.
		 */
		private static final CompileCommandMacros EMPTY = new CompileCommandMacros(List.of(), List.of());

		static CompileCommandMacros empty() {
			return EMPTY;
		}
	}

	/**
	 * Preprocesses scanned tokens in the context of the given uniform path and include path and returns the
	 * resulting macro definitions.
	 */
	@FunctionalInterface
	public interface TokenPreprocessor {
		List<MacroDefinition> preprocess(
				String uniformPath,
				List<String> includePath,
				List<IToken> scannedTokens,
				String effectiveTargetTriple);
	}
}
