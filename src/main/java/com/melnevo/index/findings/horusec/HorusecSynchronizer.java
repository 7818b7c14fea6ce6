package com.melnevo.index.findings.horusec;

import com.google.common.annotations.VisibleForTesting;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.horusec.HorusecReportParser.ReportFinding;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Runs Horusec on all input files. The parser converts the results to IndexFindings that can be synchronized to
 * Melnevo.
 */
public class HorusecSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the temporary directory used for copying files before analysis. */
	private static final String TEMP_DIR_NAME = "MelnevoHorusec";

	/** Parameter ID for the list of checks enabled by the user. */
	public static final String CHECKS_PARAMETER = "checks";

	@VisibleForTesting
	static final String FINDING_PARTITION = "horusec";

	/** The checks enabled by the user. */
	@StepParameter(CHECKS_PARAMETER)
	private final Set<String> selectedChecks = new HashSet<>();

	@Override
	public void execute() throws Exception {
		List<TokenElementInfo> elementsToAnalyze = getTokenElementsToAnalyze(EnumSet.allOf(ELanguage.class));
		if (elementsToAnalyze.isEmpty()) {
			LOGGER.debug("No suitable files in change set. Skipping Horusec execution.");
			// Synchronizing an empty map still runs, so findings left in this partition by earlier
			// runs are cleared rather than kept.
			synchronizeFindings(ListMap.emptyMap(), FINDING_PARTITION);
			return;
		}

		// The temporary directory is closed by try-with-resources, so copied files and reports are
		// removed even when Horusec fails.
		try (TemporaryDirectory tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
			CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			LOGGER.debug("Processing {} files with {} enabled checks in temporary directory {}",
					elementsToAnalyze.size(), selectedChecks.size(), tempDirectory.getCanonicalPath());

			CanonicalFile projectDir = HorusecRunner.prepareWorkingDirAndConfig(tempDirectory);
			// Files must be copied into the project directory before the analysis runs, because
			// Horusec only sees what is on disk there.
			Map<String, TokenElementInfo> generatedFilenameToElement = prepareFilesForAnalysis(elementsToAnalyze,
					projectDir);

			List<ReportFinding> reportedResults = HorusecRunner.executeAnalysis(tempDirectory);
			// Report paths refer to the generated names, so the map built above is the only way
			// back to the original elements.
			processResults(reportedResults, generatedFilenameToElement);
		}
	}

	/**
	 * Copies all files to be analyzed into the given directory using generated names that keep the original file
	 * extension. Files without extension are skipped. This method builds a map to be able to place the findings back
	 * to the original files for synchronizing them to Melnevo.
	 *
	 * @return a mapping from generated filenames (without path) to the original token elements
	 */
	private static @NonNull Map<String, TokenElementInfo> prepareFilesForAnalysis(
			@NonNull List<TokenElementInfo> tokenElements, @NonNull CanonicalFile tempDirectory) throws IOException {
		Map<String, TokenElementInfo> pathToElement = new HashMap<>();

		// The counter only advances for files that are copied, so names stay unique, e.g.
		// file0.java, file1.py, with no gaps for skipped files.
		int fileId = 0;
		for (TokenElementInfo tokenElement : tokenElements) {
			String extension = UniformPathUtils.getExtension(tokenElement.getUniformPath());
			if (StringUtils.isBlank(extension)) {
				LOGGER.warn("File has no extension. Skipping file: {}", tokenElement.getUniformPath());
				continue;
			}

			// Only the extension is kept from the original path, so the tool can still detect the
			// language while path characters never reach the file system.
			String fileName = "file" + fileId++ + "." + extension;
			File file = new File(tempDirectory, fileName);

			FileSystemUtils.writeFileUTF8(file, getTextWithoutComments(tokenElement));
			// The key is the bare file name, which matches the last path segment taken from the
			// report later.
			pathToElement.put(fileName, tokenElement);
		}

		return pathToElement;
	}

	/**
	 * Removes all comments from the text to prevent the analysis from reporting findings in comments.
	 */
	private static @NonNull String getTextWithoutComments(@NonNull TokenElementInfo tokenElement) {
		// Comments are blanked in place rather than removed, so every offset and line number stays
		// identical to the original text.
		StringBuilder sb = new StringBuilder(tokenElement.getText());

		UnmodifiableList<IToken> tokens = tokenElement.getTokens();

		for (IToken token : tokens) {
			if (!ETokenType.COMMENTS.contains(token.getType())) {
				continue;
			}

			int startOffset = token.getOffset();
			int endOffset = token.getEndOffset();
			// The end offset is treated as inclusive here, so the loop runs up to and including
			// it.
			for (int i = startOffset; i <= endOffset; i++) {
				// Control characters such as line breaks are kept, so a multi-line comment still
				// spans the same number of lines.
				if (!Character.isISOControl(sb.charAt(i))) {
					sb.setCharAt(i, ' ');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Converts the Horusec results into IndexFindings and synchronizes them to Melnevo.
	 *
	 * <p>The results are grouped by file. Line numbers are translated into the raw offsets Melnevo needs for
	 * the findings.
	 */
	private void processResults(@NonNull List<ReportFinding> reportedResults,
								@NonNull Map<String, TokenElementInfo> generatedFilenameToElement)
			throws StorageException {

		// Findings for checks the user did not enable are dropped here, so an empty selection
		// leads to no findings at all.
		Map<String, List<ReportFinding>> groupedResults = reportedResults.stream()
				.filter(finding -> selectedChecks.contains(finding.checkId())).collect(
						Collectors.groupingBy(ReportFinding::file));

		ListMap<String, IndexFinding> indexFindings = new ListMap<>();

		for (Map.Entry<String, List<ReportFinding>> resultsPerFile : groupedResults.entrySet()) {
			CCSMAssert.isFalse(StringUtils.isBlank(resultsPerFile.getKey())
					|| CollectionUtils.isNullOrEmpty(resultsPerFile.getValue()), "Result group must not be empty");

			// Horusec may report a path inside its working directory, so only the last segment is
			// used for the lookup.
			String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());
			TokenElementInfo tokenElement = generatedFilenameToElement.get(fileName);
			if (tokenElement == null) {
				// A finding for an unknown file is logged and skipped instead of failing the whole
				// synchronization.
				LOGGER.error("Unmapped file '{}' in Horusec results. Skipping file.", fileName);
				continue;
			}
			LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());

			List<ReportFinding> fileResults = resultsPerFile.getValue();
			convertResultsToIndexFindings(fileResults, offsetConverter, tokenElement, indexFindings);
		}

		// This is called even when every group was skipped, so stale findings in the partition are
		// replaced by the current result.
		synchronizeFindings(indexFindings, FINDING_PARTITION);
	}

	/**
	 * Converts individual Horusec findings of a file into IndexFindings.
	 *
	 * <p>The column number is ignored; each finding covers its whole line.</p>
	 */
	private static void convertResultsToIndexFindings(@NonNull List<ReportFinding> fileResults,
													  @NonNull LineOffsetConverter offsetConverter,
													  @NonNull TokenElementInfo tokenElement,
													  @NonNull ListMap<String, IndexFinding> indexFindings) {
		for (ReportFinding finding : fileResults) {

			int lineNumber = finding.line();
			// Line numbers are 1-based, so zero or negative values cannot be mapped to an offset.
			if (lineNumber <= 0) {
				LOGGER.warn("Finding with invalid line number ({}) for file '{}'. Skipping finding: {}", lineNumber,
						tokenElement.getUniformPath(), finding);
				continue;
			}

			int rawStartOffset = offsetConverter.getOffset(lineNumber);
			// The end offset is the last character before the next line starts, e.g. lines
			// starting at 10 and 25 give the region 10 to 24.
			int rawEndOffset = offsetConverter.getOffset(lineNumber + 1) - 1;

			TextRegionLocation textLocation = new TextRegionLocation(tokenElement.getUniformPath(), rawStartOffset,
					rawEndOffset, lineNumber, lineNumber);

			IndexFinding indexFinding = new IndexFinding(finding.checkId(), "Horusec",
					composeFindingMessage(finding), textLocation);
			// The check ID is used for the guideline mapping, which is resolved per language of
			// the original file.
			IndexFindingUtils.setGuidelineMapping(indexFinding, finding.checkId(), tokenElement.getLanguage());
			indexFindings.add(tokenElement.getUniformPath(), indexFinding);
		}
	}

	private static @NonNull String composeFindingMessage(@NonNull ReportFinding finding) {
		return "Potential vulnerability: %s".formatted(finding.message());
	}

	/** Runs {@code horusec --version} to ensure Horusec is available and functional.  */
	public static void verifyHorusecVersion() throws SolmeRioException {
		HorusecRunner.verifyHorusecVersion();
	}
}
