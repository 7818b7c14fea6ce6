/*
 * Runs Dart lint on the added or changed Dart token elements and synchronizes the findings with
 * the index. `execute` writes the text of each element into one flat temporary `src` directory as
 * `file0.dart`, `file1.dart` and so on, and remembers, per code scope, which generated name
 * belongs to which element. For each scope with selected checks it rewrites the lint config,
 * analyzes the whole directory and maps each reported file back to its element by name. The
 * findings are collected per scope and per uniform path and then handed once to
 * `synchronizeFindingsForTokenElementIndexDelta`.
 */
package com.melnevo.index.findings.dart_lint;

import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.bandit.FindingInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.NonNull;

/**
 * Analysis step for analysis with Dart lint.
 */
public class DartLintSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** The name of the parameter in the config json containing the list of enabled checks. */
	public static final String CHECKS_PARAMETER = "checks";

	/** The only supported version of the Dart SDK. */
	public static final Version DART_SDK_VERSION = new Version(3, 13, 4);

	/** Temporary dir name. */
	private static final String TEMP_DIR_NAME = "MelnevoDartLint";

	/** Tool name of the Dart lint findings. */
	private static final String DART_LINT_TOOL_NAME = "DartLint";

	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * We need to be able to invoke different lint configurations for each code scope.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(
			CollectionUtils.emptyList());

	/**
	 * Verifies that the supported Dart SDK version is on the path.
	 */
	public static void verifyVersion() throws IOException, FormatException, ProjectConfigurationException {
		// The comparison is exact equality, so any other version, 3.13.5 for example, is rejected.
		Version versionInfo = DartLintRunner.executeVersionInfo();
		if (!versionInfo.equals(DART_SDK_VERSION)) {
			throw new ProjectConfigurationException("Dart lint requires Dart SDK " + DART_SDK_VERSION.toFullString() +
					", but found " + versionInfo.toFullString() + ".");
		}
	}

	/**
	 * Returns a map for each code scope from generated file name to the element whose text was
	 * written into that file.
	 */
	private static @NonNull CodeScopeAware<Map<String, TokenElementInfo>> prepareFilesForAnalysis(
			@NonNull List<TokenElementInfo> tokenElements, @NonNull File srcDir)
			throws IOException {
		CodeScopeAware<Map<String, TokenElementInfo>> elementToAnalyzePerCodeScope = CodeScopeAware.empty();

		// A single counter covers all scopes, so the generated names stay unique in the shared
		// flat directory.
		int fileId = 0;
		for (TokenElementInfo tokenElement : tokenElements) {
			// The file in the temporary folder that corresponds to the original path/token element. All files are
			// written into one flat directory.
			String fileName = "file" + fileId++ + ".dart";
			// Files go under `srcDir`, which is the `ANALYSIS_DIR` subfolder that
			// `executeAnalysis` passes to `dart analyze`.
			FileSystemUtils.writeFileUTF8(Path.of(new File(srcDir, fileName).toString()), tokenElement.getText());

			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElement);
			// The inner map for a scope is created the first time one of its elements is met.
			if (!elementToAnalyzePerCodeScope.contains(codeScopeName)) {
				elementToAnalyzePerCodeScope.setValue(codeScopeName, new HashMap<>());
			}
			elementToAnalyzePerCodeScope.getValue(codeScopeName).put(fileName, tokenElement);
		}
		return elementToAnalyzePerCodeScope;
	}

	@Override
	public void execute() throws Exception {
		// We only support dart.
		List<TokenElementInfo> elementsToAnalyze = getAddedOrChangedTokenElements(Collections.singleton(ELanguage.DART));
		// Returning here skips creating the temporary directory, running the tool and
		// synchronizing.
		if (elementsToAnalyze.isEmpty()) {
			return;
		}
		// The temporary directory is closed by try-with-resources once synchronization has
		// finished.
		try (TemporaryDirectory tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
			CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			File srcDir = new File(tmpDir.getPath().toFile(), DartLintRunner.ANALYSIS_DIR);

			CodeScopeAware<Map<String, TokenElementInfo>> generatedFilenameToElement =
					prepareFilesForAnalysis(elementsToAnalyze, srcDir);


			// Keyed like `generatedFilenameToElement`: every scope gets an entry below, including
			// scopes that are skipped.
			CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = CodeScopeAware.empty();
			for (CodeScopeName codeScopeName : generatedFilenameToElement.getCodeScopeNames()) {
				findingsByPathPerCodeScope.setValue(codeScopeName, new ListMap<>());
				// A scope with no selected checks keeps its empty findings map and is not
				// analyzed.
				if (this.selectedChecks.getValue(codeScopeName).isEmpty()) {
					// If no checks are selected for this code scope, we do not need run Dart lint.
					continue;
				}
				// Dart lint's configs don't have configurable options, so don't preprocess anything.
				DartLintRunner.prepareWorkingDirAndConfig(tempDirectory, this.selectedChecks.getValue(codeScopeName),
						CollectionUtils.emptyList(), CollectionUtils.emptyList(), CollectionUtils.emptyList());
				// Every scope's run analyzes all generated files, including files of other scopes;
				// `processResults` filters those out by looking up the current scope's map.
				List<FindingInfo> reportedResults = DartLintRunner.executeAnalysis(tempDirectory);
				processResults(reportedResults, codeScopeName, generatedFilenameToElement, findingsByPathPerCodeScope);
			}
			// Called once, after all scopes have been processed.
			synchronizeFindingsForTokenElementIndexDelta(findingsByPathPerCodeScope, DART_LINT_TOOL_NAME);
		}
	}


	private void processResults(@NonNull List<FindingInfo> reportedResults, CodeScopeName codeScopeName,
								CodeScopeAware<Map<String, TokenElementInfo>> generatedFilenameToElement,
								CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope) {

		// Groups the findings by reported path so that each file's text is turned into a
		// line-offset converter only once.
		Map<String, List<FindingInfo>> groupedResults = reportedResults.stream()
				.collect(Collectors.groupingBy(FindingInfo::path));
		for (Map.Entry<String, List<FindingInfo>> resultsPerFile : groupedResults.entrySet()) {
			CCSMAssert.isFalse(StringUtils.isEmpty(resultsPerFile.getKey()) || CollectionUtils.isNullOrEmpty(resultsPerFile.getValue()),
					"Result group must not be empty");
			// Only the last path segment is used, because all generated files sit in one flat
			// directory: a reported ".../src/file3.dart" becomes "file3.dart".
			String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());
			TokenElementInfo tokenElement = generatedFilenameToElement.getValue(codeScopeName).get(fileName);

			// A null result means the file belongs to another code scope, or was not generated by
			// this step.
			if (tokenElement == null) {
				LOGGER.error("Unmapped file '{}' in Dart lint results. Skipping file.", fileName);
				continue;
			}

			// The converter is built from the same text that was written to the temporary file, so
			// reported row numbers refer to this element's lines.
			LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());
			convertResultsToIndexFindings(resultsPerFile.getValue(), offsetConverter, tokenElement, codeScopeName,
					findingsByPathPerCodeScope);
		}
	}

	private void convertResultsToIndexFindings(@NonNull List<FindingInfo> fileResults,
											   @NonNull LineOffsetConverter offsetConverter,
											   @NonNull TokenElementInfo tokenElement,
											   CodeScopeName codeScopeName,
											   CodeScopeAware<ListMap<String, IndexFinding>> indexFindings) {
		for (FindingInfo finding : fileResults) {
			// Only rows are used, so each finding covers whole lines, from the start of `rowStart`
			// to the end of `rowEnd`, whatever columns were reported.
			int rawStartOffset = offsetConverter.getOffset(finding.rowStart());
			int rawEndOffset = offsetConverter.getOffset(finding.rowEnd() + 1) - 1; // last char of end row

			TextRegionLocation textLocation =
					new TextRegionLocation(tokenElement.getUniformPath(), rawStartOffset,
							rawEndOffset, finding.rowStart(), finding.rowEnd());
			IndexFinding indexFinding =
					new IndexFinding(finding.checkId(), DART_LINT_TOOL_NAME, finding.message(), textLocation);
			// Findings are keyed by the uniform path of the original element, not by the temporary
			// file name.
			indexFindings.getValue(codeScopeName).add(tokenElement.getUniformPath(), indexFinding);
			// The guideline mapping is set on the same instance that was already added to the
			// collection, so the stored finding carries it as well.
			IndexFindingUtils.setGuidelineMapping(indexFinding, finding.checkId(), ELanguage.DART);
		}
	}
}
