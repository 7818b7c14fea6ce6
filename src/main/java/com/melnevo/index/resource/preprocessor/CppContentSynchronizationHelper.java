/*
 * Prepares C/C++ preprocessing state per token element and later builds preprocessors from it,
 * caching shared per-run data in concurrent maps. prepareElement resolves the effective target
 * triple, creates the include lookups and the defines builder on first use, caches each code
 * scope's user-defines text and system include paths, computes code scope inputs keyed by scope,
 * language and triple, and stores or removes the element's path-dependent override.
 * createPreprocessor must run after prepareElement for the same scope, language and triple,
 * because it only reads the cached inputs and the stored override and asserts they exist.
 * saveAtEndOfRun writes changed inputs back and syncs the system include lookup.
 */
package com.melnevo.index.resource.preprocessor;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.EIncludePathSearchType;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.IncludeSearchPathUtils;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import org.solmerio.engine.index.core.PathLookupIndex;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes the C/C++ preprocessing state of content elements and creates preprocessors for them.
 */
public class CppContentSynchronizationHelper {

	private final MetaIndex metaIndex;
	private final BasicTokenElementIndex basicTokenElementIndex;
	private final PathLookupIndex pathLookupIndex;
	private final SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;
	private final CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex;
	private final CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex;
	/**
	 * User-defines text read from the analysis profile, loaded once per code scope by
	 * loadPreprocessingInputs and reused when inputs and overrides are built.
	 */
	private final ConcurrentMap<CodeScopeName, String> profileUserDefinesTextByCodeScope = new ConcurrentHashMap<>();
	/**
	 * Code scope inputs computed during the run; filled by ensureCodeScopeInputsComputed, read by
	 * createPreprocessor and written to the index by saveCodeScopeInputs.
	 */
	private final ConcurrentMap<CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey, CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs> codeScopeInputsByKey = new ConcurrentHashMap<>();
	/**
	 * Profile target triple per code scope, filled lazily by loadProfileTargetTriple.
	 */
	private final ConcurrentMap<CodeScopeName, String> profileTargetTriplePerScope = new ConcurrentHashMap<>();
	/**
	 * System include search entries per code scope, filled lazily by systemIncludePathsForScope.
	 */
	private final ConcurrentMap<CodeScopeName, List<IncludeSearchPathEntry>> systemIncludePathsByCodeScope = new ConcurrentHashMap<>();
	/**
	 * Passed unchanged to every preprocessor this class creates, including the one for profile
	 * define directives, so all of them share one set.
	 */
	private final Set<String> nonExistingPaths;
	/**
	 * Included-token cache shared the same way as nonExistingPaths, so every preprocessor built
	 * here uses one cache.
	 */
	private final ConcurrentMap<String, IncludedTokens> cachedTokens;

	/**
	 * Stays null until loadPreprocessingInputs runs for the first prepared element; it is then
	 * reused for the rest of the run.
	 */
	private FileIncludeLookup includeLookup = null;

	/**
	 * Also created lazily; saveAtEndOfRun syncs it only if it was created.
	 */
	private SystemIncludeFileLookup systemIncludeFileLookup = null;

	/**
	 * Built with a callback to preprocessProfileDefineDirectives, so preparing defines runs a
	 * preprocessor that uses the include lookup created just before it.
	 */
	private InitialDefinesBuilder initialDefinesBuilder = null;

	public CppContentSynchronizationHelper(MetaIndex metaIndex, BasicTokenElementIndex basicTokenElementIndex,
										   PathLookupIndex pathLookupIndex,
										   SystemIncludeFileCacheIndex systemIncludeFileCacheIndex,
										   CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex,
										   CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex,
										   Set<String> nonExistingPaths,
										   ConcurrentMap<String, IncludedTokens> cachedTokens) {
		this.metaIndex = metaIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.systemIncludeFileCacheIndex = systemIncludeFileCacheIndex;
		this.codeScopeInputsIndex = codeScopeInputsIndex;
		this.pathDependentProfileDefinesIndex = pathDependentProfileDefinesIndex;
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
	}

	/**
	 * Removes the path-dependent profile-defines overrides for {@code deletedUniformPaths} via
	 * {@link CppPathDependentProfileDefinesIndex#removeDefines(List)}.
	 */
	public void onDeletedElements(List<String> deletedUniformPaths) throws StorageException {
		pathDependentProfileDefinesIndex.removeDefines(deletedUniformPaths);
	}

	/**
	 * Prepares the C/C++ state for {@code basicElement}: loads and caches the per-scope preprocessing inputs and
	 * stores (or removes) the path-dependent profile-defines override of the element. Returns the resolved target
	 * triple as a {@link TargetTripleElementDetail}, or {@code null} if it is empty.
	 */
	public @Nullable TargetTripleElementDetail prepareElement(BasicTokenElementInfo basicElement, @Nullable CompilationCommand compilationCommand) throws StorageException {
		// The steps run in order: loadPreprocessingInputs sets up the builder and the user-defines
		// text that ensureCodeScopeInputsComputed reads, and the resulting inputs decide whether
		// an override is written.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(basicElement);
		String effectiveTargetTriple = determineEffectiveTargetTriple(codeScopeName, compilationCommand);
		loadPreprocessingInputs(basicElement.getLanguage(), codeScopeName, effectiveTargetTriple);
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs = ensureCodeScopeInputsComputed(basicElement.getLanguage(), codeScopeName, effectiveTargetTriple);
		writeTranslationUnitPreprocessorInputs(basicElement, codeScopeName, compilationCommand, codeScopeInputs, effectiveTargetTriple);
		return buildTargetTripleElementDetail(effectiveTargetTriple);
	}

	/**
	 * Returns the profile target triple for {@code codeScopeName}, caching it per code scope.
	 */
	public String getProfileTargetTriple(CodeScopeName codeScopeName) throws StorageException {
		// The cache is filled first, so the get below finds the entry for this scope.
		loadProfileTargetTriple(codeScopeName);
		return profileTargetTriplePerScope.get(codeScopeName);
	}

	private String determineEffectiveTargetTriple(CodeScopeName codeScopeName, @Nullable CompilationCommand compilationCommand) throws StorageException {
		// Uses the scope's profile triple as the fallback when the command carries no triple of
		// its own.
		return determineEffectiveTargetTriple(compilationCommand, getProfileTargetTriple(codeScopeName));
	}

	/**
	 * Resolves the effective target triple for a single translation unit. The compilation command's target triple
	 * wins when present; otherwise the profile target triple is used.
	 */
	public static String determineEffectiveTargetTriple(@Nullable CompilationCommand compilationCommand, String profileTargetTriple) {
		// A null command or an empty Optional falls through to the profile triple; for example, a
		// command with triple "a" and a profile triple "b" gives "a", and no command gives "b".
		if (compilationCommand != null) {
			Optional<String> compilationDatabaseTargetTriple = compilationCommand.getTargetTriple();
			if (compilationDatabaseTargetTriple.isPresent()) {
				return compilationDatabaseTargetTriple.get();
			}
		}
		return profileTargetTriple;
	}

	/**
	 * Creates a preprocessor for {@code element} from the code scope inputs computed by {@link #prepareElement}.
	 */
	public IPreprocessor createPreprocessor(BasicTokenElementInfo element, @Nullable CompilationCommand compilationCommand) throws StorageException {
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
		// The triple is resolved the same way as in prepareElement, so the key below matches the
		// one under which the inputs were cached.
		String effectiveTargetTriple = determineEffectiveTargetTriple(codeScopeName, compilationCommand);
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs = codeScopeInputsByKey.get(
				new CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey(codeScopeName, element.getLanguage(), effectiveTargetTriple));
		CCSMAssert.isNotNull(codeScopeInputs,
				"CppCodeScopePreprocessorInputs missing for " + codeScopeName + "/" + element.getLanguage() + "/"
						+ effectiveTargetTriple + "; prepareElement should have populated it.");
		List<MacroDefinition> pathDependentOverride = null;
		// The override is looked up only when the scope's prepend text depends on the path;
		// otherwise it stays null.
		if (codeScopeInputs.prependTextIsPathDependent()) {
			pathDependentOverride = pathDependentProfileDefinesIndex.getDefines(element.getUniformPath());
			CCSMAssert.isNotNull(pathDependentOverride,
					"path-dependent profile-defines override missing for " + element.getUniformPath()
							+ "; prepareElement should have populated it.");
		}
		List<MacroDefinition> initialMacros = composeInitialMacros(codeScopeInputs, pathDependentOverride,
				compilationCommand, element.getLanguage());
		// The search paths come from the scope inputs combined with the compilation command, the
		// same resolution computePathDependentProfileDefinesOverride uses.
		List<String> includeSearchPaths = IncludeSearchPathUtils.resolveIncludeSearchPaths(
				codeScopeInputs.includeSearchPathEntries(compilationCommand));
		// A triple string that TargetTriple cannot parse becomes null here.
		return buildPreprocessor(initialMacros, includeSearchPaths, includeLookup, nonExistingPaths, cachedTokens,
				basicTokenElementIndex, TargetTriple.fromString(effectiveTargetTriple).orElse(null));
	}

	/**
	 * Assembles the initial macro definitions for a single element from the code scope inputs, the optional
	 * path-dependent override and the defines and undefines of {@code compilationCommand}.
	 */
	public static List<MacroDefinition> composeInitialMacros(
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs,
			@Nullable List<MacroDefinition> pathDependentOverride,
			@Nullable CompilationCommand compilationCommand, ELanguage language) {
		// The compile command's defines and undefines are derived from the language and the
		// command, which may be null.
		InitialDefinesBuilder.CompileCommandMacros compileCommandMacros = InitialDefinesBuilder.buildCompileCommandMacros(language, compilationCommand);
		List<MacroDefinition> base = new ArrayList<>();
		// Order of the list: target-triple defines, then profile user defines, then the command's
		// defines.
		base.addAll(codeScopeInputs.effectiveProfileTargetTripleDefines(pathDependentOverride));
		base.addAll(codeScopeInputs.effectiveProfileUserDefines(pathDependentOverride));
		base.addAll(compileCommandMacros.defines());
		// Undefines are applied to the whole combined list, not only to the command's own defines.
		return CPreprocessingUtils.applyUndefines(base, compileCommandMacros.undefines());
	}

	/**
	 * Constructs an {@link IndexAwareCPreprocessor} pre-loaded with the supplied initial macros.
	 */
	public static IndexAwareCPreprocessor buildPreprocessor(List<MacroDefinition> initialMacros,
			List<String> includeSearchPaths,
			FileIncludeLookup includeLookup,
			Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> includedTokensCache,
			BasicTokenElementIndex basicTokenElementIndex,
			@Nullable TargetTriple targetTriple) {
		// A fresh provider per preprocessor, so macros never leak between elements.
		ParsedMacroProvider macroProvider = new ParsedMacroProvider();
		// Macros are defined in list order, as composed by composeInitialMacros.
		for (MacroDefinition macro : initialMacros) {
			macroProvider.define(macro);
		}
		return new IndexAwareCPreprocessor(macroProvider, includeSearchPaths, includeLookup, nonExistingPaths,
				includedTokensCache, basicTokenElementIndex, true, true, targetTriple);
	}

	/**
	 * Persists the C/C++ state buffered during the run.
	 */
	public void saveAtEndOfRun() throws StorageException {
		// Code scope inputs are saved first; the system include lookup exists only if an element
		// was prepared in this run.
		saveCodeScopeInputs();
		if (systemIncludeFileLookup != null) {
			systemIncludeFileLookup.syncIndexWithLocalCache();
		}
	}

	/**
	 * Looks up the system-include search directories stored for {@code codeScopeName}. Returns {@link List#of()}
	 * if none are available.
	 *
	 * @throws StorageException if the meta index cannot be read
	 */
	public static List<IncludeSearchPathEntry> loadSystemIncludePaths(MetaIndex metaIndex, CodeScopeName codeScopeName) throws StorageException {
		// A missing CppSystemIncludeDirectories value in the meta index means no system include
		// paths for any scope.
		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		if (systemIncludeDirectories == null) {
			return List.of();
		}
		List<String> directories = systemIncludeDirectories.getDirectoriesForAllCodeScopes().getValueOrNull(codeScopeName);
		// A scope with no entry or an empty directory list also yields an empty immutable list.
		if (directories == null || directories.isEmpty()) {
			return List.of();
		}
		List<IncludeSearchPathEntry> entries = new ArrayList<>(directories.size());
		// Each directory becomes one I_GCC entry in stored order; for example, two stored
		// directories give two entries in the same order.
		for (String directory : directories) {
			entries.add(new IncludeSearchPathEntry(EIncludePathSearchType.I_GCC, directory));
		}
		return entries;
	}

	private void loadPreprocessingInputs(ELanguage language, CodeScopeName codeScopeName, String effectiveTargetTriple) throws StorageException {
		// The lookups and the builder are created lazily on the first prepared element and then
		// reused for the run; creation is synchronized so concurrent first use creates them once.
		synchronized (this) {
			if (systemIncludeFileLookup == null) {
				systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
			}
			if (includeLookup == null) {
				includeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(), systemIncludeFileLookup);
			}
			if (initialDefinesBuilder == null) {
				initialDefinesBuilder = new InitialDefinesBuilder(this::preprocessProfileDefineDirectives);
			}
		}
		// The user-defines text is read from the profile once per scope and then taken from the
		// map.
		if (!profileUserDefinesTextByCodeScope.containsKey(codeScopeName)) {
			profileUserDefinesTextByCodeScope.put(codeScopeName, CppAnalysisProfileReader.loadUserDefinesText(metaIndex, codeScopeName));
		}
		String userDefinesText = profileUserDefinesTextByCodeScope.get(codeScopeName);
		// The builder is primed for this language, defines text and triple before inputs or
		// overrides are built from them.
		initialDefinesBuilder.precomputeFor(language, userDefinesText, effectiveTargetTriple);
	}

	private CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs ensureCodeScopeInputsComputed(ELanguage language, CodeScopeName codeScopeName,
																											 String effectiveTargetTriple) throws StorageException {
		// The key combines scope, language and effective triple, so elements of one scope with
		// different command triples get separate inputs.
		CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey trackingKey = new CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey(codeScopeName, language, effectiveTargetTriple);
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs cached = codeScopeInputsByKey.get(trackingKey);
		if (cached != null) {
			return cached;
		}
		// Relies on loadPreprocessingInputs having cached this scope's user-defines text
		// beforehand.
		String userDefinesText = profileUserDefinesTextByCodeScope.get(codeScopeName);
		List<IncludeSearchPathEntry> systemIncludePaths = systemIncludePathsForScope(codeScopeName);
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs inputs = initialDefinesBuilder.buildCodeScopePreprocessorInputs(
				language, userDefinesText, systemIncludePaths, effectiveTargetTriple);
		// If two threads compute the same key at once, putIfAbsent keeps the first stored value
		// and both return it, so createPreprocessor and saveCodeScopeInputs see one instance per
		// key.
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs winner = codeScopeInputsByKey.putIfAbsent(trackingKey, inputs);
		return winner != null ? winner : inputs;
	}

	/**
	 * Writes the code scope inputs computed during the run to the {@link CppCodeScopePreprocessorInputsIndex}
	 * where they differ from the persisted ones.
	 */
	private void saveCodeScopeInputs() throws StorageException {
		for (Map.Entry<CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey, CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs> entry : codeScopeInputsByKey.entrySet()) {
			CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey key = entry.getKey();
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs computed = entry.getValue();
			// For a key with nothing persisted yet, equals fails and the computed inputs are
			// written.
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs persisted = codeScopeInputsIndex.getInputs(key);
			// Unchanged inputs are skipped, so only new or differing entries reach the index.
			if (computed.equals(persisted)) {
				continue;
			}
			codeScopeInputsIndex.setInputs(key, computed);
		}
	}

	/**
	 * Stores the path-dependent profile-defines override for the element, or removes it if the profile defines of
	 * the code scope are not path-dependent.
	 */
	private void writeTranslationUnitPreprocessorInputs(BasicTokenElementInfo basicElement,
														CodeScopeName codeScopeName,
														@Nullable CompilationCommand compilationCommand,
														CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs,
														String effectiveTargetTriple) throws StorageException {
		// With no path dependence, any override stored earlier for this path is removed;
		// createPreprocessor does not read it in that case.
		if (!codeScopeInputs.prependTextIsPathDependent()) {
			pathDependentProfileDefinesIndex.removeDefines(List.of(basicElement.getUniformPath()));
			return;
		}
		// The override is computed per uniform path and replaces whatever was stored for that
		// path.
		List<MacroDefinition> override = computePathDependentProfileDefinesOverride(basicElement, codeScopeName, compilationCommand, codeScopeInputs, effectiveTargetTriple);
		pathDependentProfileDefinesIndex.setDefines(basicElement.getUniformPath(), override);
	}

	/**
	 * Computes the profile defines for the element's uniform path, using the element's include search paths.
	 */
	private List<MacroDefinition> computePathDependentProfileDefinesOverride(BasicTokenElementInfo basicElement,
																			  CodeScopeName codeScopeName,
																			  @Nullable CompilationCommand compilationCommand,
																			  CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs,
																			  String effectiveTargetTriple) {
		// Uses the user-defines text cached by loadPreprocessingInputs during the same
		// prepareElement call.
		String userDefinesText = profileUserDefinesTextByCodeScope.get(codeScopeName);
		// Resolves the search paths exactly as createPreprocessor does, so the override matches
		// the includes seen later.
		List<String> includeSearchPaths = IncludeSearchPathUtils.resolveIncludeSearchPaths(
				codeScopeInputs.includeSearchPathEntries(compilationCommand));
		return initialDefinesBuilder.buildPathDependentProfileDefinesOverride(
				basicElement.getLanguage(), basicElement.getUniformPath(), includeSearchPaths, userDefinesText,
				effectiveTargetTriple);
	}

	/**
	 * Returns a {@link TargetTripleElementDetail} carrying {@code effectiveTargetTriple}, or {@code null} when the
	 * triple is empty.
	 */
	private static @Nullable TargetTripleElementDetail buildTargetTripleElementDetail(String effectiveTargetTriple) {
		// An empty triple produces no element detail.
		if (StringUtils.isEmpty(effectiveTargetTriple)) {
			return null;
		}
		return new TargetTripleElementDetail(effectiveTargetTriple);
	}

	private List<IncludeSearchPathEntry> systemIncludePathsForScope(CodeScopeName codeScopeName) throws StorageException {
		// Cached per scope; the meta index is read only when no entry exists yet.
		List<IncludeSearchPathEntry> cached = systemIncludePathsByCodeScope.get(codeScopeName);
		if (cached != null) {
			return cached;
		}
		List<IncludeSearchPathEntry> entries = loadSystemIncludePaths(metaIndex, codeScopeName);
		// As in ensureCodeScopeInputsComputed, putIfAbsent makes concurrent loads settle on the
		// first stored list.
		List<IncludeSearchPathEntry> winner = systemIncludePathsByCodeScope.putIfAbsent(codeScopeName, entries);
		return winner != null ? winner : entries;
	}

	private void loadProfileTargetTriple(CodeScopeName codeScopeName) throws StorageException {
		// Only the first request for a scope reads the profile; later calls return at once.
		if (profileTargetTriplePerScope.containsKey(codeScopeName)) {
			return;
		}
		profileTargetTriplePerScope.put(codeScopeName, CppAnalysisProfileReader.loadProfileTargetTriple(metaIndex, codeScopeName));
	}

	/**
	 * Preprocesses the profile define directives and returns the resulting defines. Shares
	 * {@link #nonExistingPaths} and {@link #cachedTokens} with the file-scoped preprocessors.
	 */
	private List<MacroDefinition> preprocessProfileDefineDirectives(String uniformPath, List<String> includePath,
																	List<IToken> tokens, String effectiveTargetTriple) {
		// Called through the builder's callback; includeLookup is created before the builder in
		// loadPreprocessingInputs, so it is set when this runs.
		TargetTriple targetTriple = TargetTriple.fromString(effectiveTargetTriple).orElse(null);
		// Starts from an empty macro provider, so only the directives in the given tokens define
		// macros.
		IndexAwareCPreprocessor preprocessor = new IndexAwareCPreprocessor(new ParsedMacroProvider(),
				includePath, includeLookup, nonExistingPaths, cachedTokens, basicTokenElementIndex, true, true, targetTriple);
		preprocessor.preprocess(uniformPath, tokens);
		// The result is every define left in place after the whole token list has been
		// preprocessed.
		return preprocessor.getCurrentDefines().getAllDefines();
	}

}
