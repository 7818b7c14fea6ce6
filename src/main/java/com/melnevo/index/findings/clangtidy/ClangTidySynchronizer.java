/*
 * Finds clang-tidy findings in the C and C++ files added or changed in the current delta and
 * passes them, together with the deleted paths, to the cross-file findings storage of the base
 * class. execute filters the delta to supported languages, builds per code scope the check
 * selectors, compiler inputs and include handling, then runs ClangTidyRunner in a temporary
 * directory that is removed afterwards. The findings are grouped by analyzed file and stored along
 * with the analyzed paths per code scope. The static helpers build the "-*,..." check selectors
 * and verify that the configured clang-tidy executable answers with an LLVM version.
 */
package com.melnevo.index.findings.clangtidy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyzes the added and changed C/C++ files with clang-tidy and stores the findings via the cross-file findings
 * index, as findings may be located in included files.
 */
public class ClangTidySynchronizer extends CrossFileFindingsAnalysisBase {

	/**
	 * Used for failed cleanup of the temporary directory and for invalid C check regexes.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The languages clang-tidy analyzes. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Set.of(ELanguage.C, ELanguage.CPP);

	/** The selected checks per code scope. */
	@StepParameter("checks")
	private CodeScopeAware<List<String>> checks = CodeScopeAware.empty();

	/** The check options (option key and value) per code scope. */
	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.empty();

	/** Per code scope the regex of the checks enabled for C files. */
	@StepParameter(value = "enabled-checks-for-c-regex", optional = true)
	private CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.empty();

	/**
	 * The keys added, changed and deleted since the last run; added or changed keys choose the
	 * files to analyze, deleted keys are handed on to storeFindings.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	@Override
	public void execute() throws Exception {
		// Read before the early return so that deleted paths are passed on even when no file needs
		// analysis.
		List<String> deletedPaths = basicTokenElementDelta.getDeletedKeysAsStrings();
		List<BasicTokenElementInfo> filesToAnalyze = new ArrayList<>();
		// getValues may yield null entries, hence the null check below before the language test.
		for (BasicTokenElementInfo element : basicTokenElementIndex
				.getValues(basicTokenElementDelta.getAddedOrChangedKeysAsStrings())) {
			if (element != null && SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				filesToAnalyze.add(element);
			}
		}
		// With no C or C++ file to analyze, storeFindings is still called with no findings and no
		// analyzed paths, so the deletions still reach the findings store.
		if (filesToAnalyze.isEmpty()) {
			storeFindings(Collections.emptyMap(), CodeScopeAware.empty(), deletedPaths, ClangTidyRunner.TOOL_NAME);
			return;
		}

		// A LinkedHashSet keeps each code scope once, in the order its first file appears.
		Set<CodeScopeName> codeScopeNames = new LinkedHashSet<>();
		filesToAnalyze.forEach(element -> codeScopeNames.add(CodeScopeDetail.getCodeScopeNameFromTokenElement(element)));
		CodeScopeAware<Map<ELanguage, String>> checkSelectors = buildCheckSelectorsForCodeScopes(checks,
				enabledChecksForCRegex, codeScopeNames);
		// Files without an entry in this map are skipped by the runner and get no findings.
		Map<String, CppTranslationUnitInputs> inputsByPath = CppTranslationUnitInputs.loadForBasicTokenElements(
				filesToAnalyze, codeScopeInputsIndex, pathDependentProfileDefinesIndex, contentIndex,
				compileCommandIndex);
		// The final argument true is passed on unchanged to the include handler.
		CodeScopeAware<List<String>> globalCompilerArguments = CppIncludeHandler
				.determineGlobalCompilerIncludeDirArguments(metaIndex, codeScopeNames, true);
		CppIncludeHandler includeHandler = new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex,
				new FileIncludeLookup(pathLookupIndex, SystemIncludeFileLookup.create(metaIndex,
						systemIncludeFileCacheIndex)),
				getLockProvider());

		// The check options arrive as key and value pairs per code scope and are turned into maps,
		// the form the runner writes into the clang-tidy configuration.
		ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));
		CanonicalFile tempDirectory = getTempFileFactory().getTempFile("clang-tidy", "");
		ListMap<String, IndexFinding> findings;
		try {
			Files.createDirectories(tempDirectory.toPath());
			// dryRun is false so every file with inputs and a selector is really analyzed; the
			// pre-commit flag comes from the branch of the scheduling commit and sets the job
			// priority in the runner.
			findings = runner.prepareAndRunClangTidy(filesToAnalyze, tempDirectory, checkSelectors,
					globalCompilerArguments, false, includeHandler, inputsByPath,
					PreCommitUtils.isPrecommitBranch(getSchedulingCommit().getBranchName()));
		} finally {
			// Runs even when the runner throws, so the written code and check directories never
			// outlive the step.
			deleteQuietly(tempDirectory);
		}

		// Copies the ListMap into plain mutable lists keyed by analyzed file, the form
		// storeFindings takes.
		Map<String, List<IndexFinding>> findingsByAnalysisPath = new HashMap<>();
		for (String path : findings.getKeys()) {
			findingsByAnalysisPath.put(path, new ArrayList<>(findings.getCollection(path)));
		}
		// Holds every file of filesToAnalyze, including those the runner skipped for lack of
		// inputs or a check selector.
		Map<CodeScopeName, Set<String>> analyzedPaths = new LinkedHashMap<>();
		for (BasicTokenElementInfo element : filesToAnalyze) {
			analyzedPaths.computeIfAbsent(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
					scope -> new LinkedHashSet<>()).add(element.getUniformPath());
		}
		storeFindings(findingsByAnalysisPath, CodeScopeAware.fromMap(analyzedPaths), deletedPaths,
				ClangTidyRunner.TOOL_NAME);
	}

	/**
	 * Swallows and logs cleanup failures so they cannot replace the result or the exception of the
	 * analysis.
	 */
	private static void deleteQuietly(File directory) {
		try {
			FileSystemUtils.deleteRecursively(directory);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not delete the temporary directory {}", directory, e);
		}
	}

	/**
	 * Builds per code scope and language the clang-tidy check selector ("-*,check1,check2,..."), which enables
	 * exactly the selected checks. For C files only the checks matching the regex of the code scope are enabled (all
	 * if it is empty). Languages without enabled checks have no selector.
	 */
	public static CodeScopeAware<Map<ELanguage, String>> buildCheckSelectorsForCodeScopes(
			CodeScopeAware<List<String>> selectedChecks, CodeScopeAware<String> enabledChecksForCRegex,
			Set<CodeScopeName> codeScopeNames) {
		// Each given code scope gets a map, empty when it has no selected checks, which makes the
		// runner skip its files.
		CodeScopeAware<Map<ELanguage, String>> result = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : codeScopeNames) {
			List<String> checksOfScope = Optional.ofNullable(selectedChecks.getValue(codeScopeName))
					.orElse(Collections.emptyList());
			Map<ELanguage, String> selectors = new EnumMap<>(ELanguage.class);
			if (!checksOfScope.isEmpty()) {
				selectors.put(ELanguage.CPP, buildCheckSelector(checksOfScope));
				// Example: checks [bugprone-a, cert-b] with regex "bugprone-.*" give C the
				// selector "-*,bugprone-a" and C++ "-*,bugprone-a,cert-b".
				List<String> checksForC = filterChecksForC(checksOfScope,
						Optional.ofNullable(enabledChecksForCRegex.getValue(codeScopeName)).orElse(""));
				// If the regex removes every check, C files of this scope get no selector and are
				// not analyzed.
				if (!checksForC.isEmpty()) {
					selectors.put(ELanguage.C, buildCheckSelector(checksForC));
				}
			}
			result.setValue(codeScopeName, selectors);
		}
		return result;
	}

	/**
	 * An empty regex keeps all checks; matches() requires the whole check name to match, not just
	 * a part of it.
	 */
	private static List<String> filterChecksForC(List<String> checks, String regex) {
		if (StringUtils.isEmpty(regex)) {
			return checks;
		}
		try {
			Pattern pattern = Pattern.compile(regex);
			return checks.stream().filter(check -> pattern.matcher(check).matches()).toList();
		} catch (PatternSyntaxException e) {
			LOGGER.error("Invalid regex for the clang-tidy checks enabled for C: {}", regex, e);
			return checks;
		}
	}

	/**
	 * The leading "-*" turns off all checks clang-tidy would enable by default; distinct drops
	 * repeats keeping the first order, e.g. [a, b, a] gives "-*,a,b".
	 */
	private static String buildCheckSelector(List<String> checks) {
		return "-*," + checks.stream().distinct().collect(Collectors.joining(","));
	}

	/** Verifies that clang-tidy can be run. */
	public static void verifyClangTidyVersion() throws SolmeRioException {
		// Fails when clang-tidy exits with a non-zero code or prints no "LLVM version" line; the
		// exception names the executable and the VM property that sets it.
		Pair<Integer, String> version = ClangTidyRunner.determineClangTidyVersion();
		if (version.getFirst() != 0 || ClangTidyRunner.extractLlvmVersion(version.getSecond()) == null) {
			throw new SolmeRioException("Could not run clang-tidy (" + ClangTidyRunner.loadConfiguredClangTidyExe()
					+ "). Ensure that clang-tidy is installed or configure it with -D"
					+ ClangTidyRunner.CLANG_TIDY_EXE_VM_PROPERTY_NAME + ".");
		}
	}
}
