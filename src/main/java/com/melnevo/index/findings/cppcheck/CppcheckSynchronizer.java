/*
 * Finds the C and C++ files among the added or changed basic token elements and runs cppcheck
 * (open source or premium) over them in a temporary directory. Before the run, execute loads the
 * check mappings per code scope, the per-file translation unit inputs and the global include
 * directory arguments, then builds an include handler. Afterwards it groups the findings by
 * analyzed file and passes them to storeFindings, together with the deleted paths. The static
 * helpers load the mappings of the selected checks and verify that the installed cppcheck fits the
 * bundled mappings.
 */
package com.melnevo.index.findings.cppcheck;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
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
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;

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

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyzes the added and changed C/C++ files with cppcheck (open source or premium) and stores the findings via the
 * cross-file findings index, as findings may be located in included files.
 */
public class CppcheckSynchronizer extends CrossFileFindingsAnalysisBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The languages cppcheck analyzes. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.C, ELanguage.CPP));

	/** The check mappings of open source cppcheck (resource relative to this class). */
	public static final String CPPCHECK_MAPPINGS_FILE = "cppcheck/check-mappings.tsv";

	/** The check mappings of cppcheck premium (resource relative to this class). */
	public static final String CPPCHECK_PREMIUM_MAPPINGS_FILE = "cppcheck-premium/check-mappings.tsv";

	/** The expected version of open source cppcheck (resource relative to this class). */
	private static final String CPPCHECK_VERSION_FILE = "cppcheck/version.txt";

	/** The expected version of cppcheck premium (resource relative to this class). */
	private static final String CPPCHECK_PREMIUM_VERSION_FILE = "cppcheck-premium/version.txt";

	/** The name of the tool and findings partition. */
	private static final String TOOL_NAME = "cppcheck";

	/** The selected checks per code scope. */
	@StepParameter("checks")
	private CodeScopeAware<List<String>> checks = CodeScopeAware.empty();

	/** Per code scope the regex of the checks that are enabled for C files. */
	@StepParameter(value = "enabled-checks-for-c-regex", optional = true)
	private CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.empty();

	/** Per code scope additional arguments of cppcheck. */
	@StepParameter(value = "additional-cppcheck-arguments", optional = true)
	private CodeScopeAware<String> additionalArguments = CodeScopeAware.empty();

	/**
	 * execute derives the files to analyze and the deleted paths solely from this delta, so a file
	 * is reanalyzed only when its basic token element changes.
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
		// Read before the early return below, so stored findings of deleted files are removed even
		// when nothing is left to analyze.
		List<String> deletedPaths = basicTokenElementDelta.getDeletedKeysAsStrings();
		List<BasicTokenElementInfo> filesToAnalyze = new ArrayList<>();
		for (BasicTokenElementInfo element : basicTokenElementIndex
				.getValues(basicTokenElementDelta.getAddedOrChangedKeysAsStrings())) {
			// Null entries and files in other languages are skipped; they get no new entry in the
			// cross-file index.
			if (element != null && SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				filesToAnalyze.add(element);
			}
		}
		// storeFindings is still called with no analyzed paths so that the deletions take effect.
		if (filesToAnalyze.isEmpty()) {
			storeFindings(Collections.emptyMap(), CodeScopeAware.empty(), deletedPaths, TOOL_NAME);
			return;
		}

		// Read once and used both to pick the mappings file and in the runner input, so the
		// mappings and the run agree on the variant.
		boolean premium = EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
		// Collecting the scopes first means the mappings TSV is read once per scope: ten files in
		// two scopes cause two reads, not ten.
		Set<CodeScopeName> codeScopeNames = new LinkedHashSet<>();
		filesToAnalyze.forEach(element -> codeScopeNames.add(CodeScopeDetail.getCodeScopeNameFromTokenElement(element)));
		CodeScopeAware<Map<String, CheckMapping>> selectedCheckMappings = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : codeScopeNames) {
			// A scope without configured checks gets an empty mapping map instead of null.
			List<String> selectedChecks = Optional.ofNullable(checks.getValue(codeScopeName))
					.orElse(Collections.emptyList());
			selectedCheckMappings.setValue(codeScopeName, loadCheckMappingsForEnabledChecks(selectedChecks, premium));
		}

		// Per the input record, files without translation unit inputs in this map are not
		// analyzed.
		Map<String, CppTranslationUnitInputs> inputsByPath = CppTranslationUnitInputs.loadForBasicTokenElements(
				filesToAnalyze, codeScopeInputsIndex, pathDependentProfileDefinesIndex, contentIndex,
				compileCommandIndex);
		CodeScopeAware<List<String>> globalCompilerArguments = CppIncludeHandler
				.determineGlobalCompilerIncludeDirArguments(metaIndex, codeScopeNames, true);
		CppIncludeHandler includeHandler = new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex,
				new FileIncludeLookup(pathLookupIndex, SystemIncludeFileLookup.create(metaIndex,
						systemIncludeFileCacheIndex)),
				getLockProvider());

		// The directory is created inside the try, so the finally block removes it even if
		// creation or the run fails.
		CanonicalFile tempDirectory = getTempFileFactory().getTempFile("cppcheck", "");
		ListMap<String, IndexFinding> findings;
		try {
			Files.createDirectories(tempDirectory.toPath());
			CppcheckAnalysisInput input = new CppcheckAnalysisInput(tempDirectory, filesToAnalyze, inputsByPath,
					selectedCheckMappings, enabledChecksForCRegex, additionalArguments, globalCompilerArguments,
					premium);
			// The last argument is true only when the scheduling commit's branch name is a
			// pre-commit branch.
			findings = CppcheckRunner.prepareAndRunCppcheck(input, false, includeHandler,
					PreCommitUtils.isPrecommitBranch(getSchedulingCommit().getBranchName()));
		} finally {
			// Cleanup failures are only logged, so they neither hide an exception from the run nor
			// discard the findings.
			deleteQuietly(tempDirectory);
		}

		// Copies each ListMap collection into a mutable list, the shape storeFindings expects.
		Map<String, List<IndexFinding>> findingsByAnalysisPath = new HashMap<>();
		for (String path : findings.getKeys()) {
			findingsByAnalysisPath.put(path, new ArrayList<>(findings.getCollection(path)));
		}
		// Built from every analyzed file, not from the keys of the findings. A file whose run
		// reported nothing therefore gets an empty list in storeFindings, which removes its
		// previous findings.
		Map<CodeScopeName, Set<String>> analyzedPaths = new LinkedHashMap<>();
		for (BasicTokenElementInfo element : filesToAnalyze) {
			analyzedPaths.computeIfAbsent(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
					scope -> new LinkedHashSet<>()).add(element.getUniformPath());
		}
		storeFindings(findingsByAnalysisPath, CodeScopeAware.fromMap(analyzedPaths), deletedPaths, TOOL_NAME);
	}

	/**
	 * Catches both IOException and RuntimeException, so deleting the directory never propagates an
	 * error.
	 */
	private static void deleteQuietly(File directory) {
		try {
			FileSystemUtils.deleteRecursively(directory);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not delete the temporary directory {}", directory, e);
		}
	}

	/** Returns the check mappings (by check id) of the enabled checks. Unknown checks are ignored. */
	public static Map<String, CheckMapping> loadCheckMappingsForEnabledChecks(Collection<String> enabledChecks,
			boolean premium) {
		// The TSV is parsed again on every call; premium selects the premium mappings file.
		Map<String, CheckMapping> allMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				Resource.of(CppcheckSynchronizer.class, premium ? CPPCHECK_PREMIUM_MAPPINGS_FILE : CPPCHECK_MAPPINGS_FILE));
		Map<String, CheckMapping> selected = new LinkedHashMap<>();
		// Keeps the order of enabledChecks and drops repeated ids: the ids a, x, a with x unknown
		// yield just a.
		for (String checkId : enabledChecks) {
			CheckMapping mapping = allMappings.get(checkId);
			if (mapping != null) {
				selected.put(checkId, mapping);
			} else {
				LOGGER.debug("Ignoring unknown cppcheck check {}", checkId);
			}
		}
		return selected;
	}

	/**
	 * Verifies that the configured cppcheck can be run, is the premium variant if required, and has the version
	 * Melnevo's check mappings were made for.
	 */
	public static void verifyCppcheckVersion(boolean premium) throws SolmeRioException {
		// The first value is the exit code and the second is the output, which is trimmed before
		// the checks.
		Pair<Integer, String> result = CppcheckRunner.determineCppcheckVersion();
		String output = result.getSecond().trim();
		// A nonzero exit code or blank output is treated as cppcheck not being runnable.
		if (result.getFirst() != 0 || output.isEmpty()) {
			throw new SolmeRioException("Could not run cppcheck (" + CppcheckRunner.loadConfiguredCppcheckExe()
					+ "). Ensure that cppcheck is installed or configure it with -D"
					+ CppcheckRunner.CPPCHECK_EXE_VM_PROPERTY_NAME + ". Output: " + output);
		}
		// A case-insensitive substring test: the output only needs to contain "premium" somewhere.
		if (premium && !output.toLowerCase().contains("premium")) {
			throw new SolmeRioException("Cppcheck premium is required, but the configured cppcheck is: " + output);
		}
		// If the version resource does not exist, or its trimmed content is empty, the version
		// check is skipped.
		Optional<Resource> versionResource = Resource.asOptional(CppcheckSynchronizer.class,
				premium ? CPPCHECK_PREMIUM_VERSION_FILE : CPPCHECK_VERSION_FILE);
		if (versionResource.isPresent()) {
			String expectedVersion;
			try {
				expectedVersion = versionResource.get().getContent().trim();
			} catch (RuntimeException e) {
				throw new SolmeRioException("Could not read the expected cppcheck version.", e);
			}
			// This is a substring match, so any output that contains the expected text passes,
			// including longer version strings that embed it.
			if (!expectedVersion.isEmpty() && !output.contains(expectedVersion)) {
				throw new SolmeRioException("Incompatible cppcheck version. Required version: " + expectedVersion
						+ ", detected: " + output);
			}
		}
	}
}
