package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Imports SAP Code Inspector results from an extracted ZIP export into the Git
 * worktree of the importer instance.
 */
public class CodeInspectorGitImporter {

	/** Pattern to identify SCI results export files. */
	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");

	/** Pattern to identify method include export files. */
	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	/** To find private sections in class includes. */
	private static final Pattern PRIVATE_SECTION_PATTERN = Pattern.compile("PRIVATE\\s+SECTION\\s*.",
			Pattern.CASE_INSENSITIVE);

	/** To find protected sections in class includes. */
	private static final Pattern PROTECTED_SECTION_PATTERN = Pattern.compile("PROTECTED\\s+SECTION\\s*.",
			Pattern.CASE_INSENSITIVE);

	/** The zip file to read the data from. */
	private final ZipFile zipFile;

	/** The logger for this instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Stores all the data read. */
	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();

	/** Maps an include's name to a line offset that has to be applied for this include. */
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();

	/**
	 * Caches offsets for private sections in includes. Lazily assembled.
	 */
	private final AbapClassSectionStartLineCache privateSectionStartOffsetCache = new AbapClassSectionStartLineCache(
			PRIVATE_SECTION_PATTERN);

	/**
	 * Caches offsets for protected sections in includes. Lazily assembled.
	 */
	private final AbapClassSectionStartLineCache protectedSectionStartOffsetCache = new AbapClassSectionStartLineCache(
			PROTECTED_SECTION_PATTERN);

	/** Zip importer to read from worktree and write SCI contents. */
	private final ZipToGitImporter zipImporter;

	/** The timestamp of the current export snapshot. */
	private final Instant exportToTime;

	/** Whether the export contained SAP Code Inspector result files. */
	private boolean containsCodeInspectorResults = false;

	/**
	 * Creates a new instance for the given worktree and zip file. Reads the
	 * data from the zip file eagerly.
	 */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile, Instant exportToTime) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;
		this.exportToTime = exportToTime;
		// Method include offsets are read first because processing each SCI result looks up the
		// offset of its sub-object include in the map this call fills.
		this.readMethodIncludeFilesAndFillMap();
		this.readCodeInspectorResultFilesAndFillMap();
		// Runs after the results are read, since failures are found among the stored entries.
		this.logExecutionFailures();
	}

	/**
	 * Returns whether this instance reads {@code *.sci} contents, i.e. whether an
	 * XML file with SAP Code Inspector data was in the import package. Otherwise,
	 * it does not make any sense to generate {@code *.sci} contents or setup SAP
	 * Code Inspector.
	 */
	public boolean containsCodeInspectorResults() {
		return containsCodeInspectorResults;
	}

	/** Reads method include -> offset mappings. */
	private void readMethodIncludeFilesAndFillMap() {
		Set<String> xmlFileEntries = ZipToGitImporterUtils.findMatchingFilesInExport(METHODS_INCLUDE_FILE_PATTERN,
				zipFile);
		ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, xmlFileEntries, new MethodIncludesProcessor(),
				"method includes");
	}

	/** Reads SAP Code Inspector result data. */
	private void readCodeInspectorResultFilesAndFillMap() {
		Set<String> xmlFileEntries = ZipToGitImporterUtils.findMatchingFilesInExport(SCI_RESULTS_FILE_PATTERN,
				zipFile);
		ZipToGitImporterUtils.feedEachXmlFileToProcessor(zipFile, xmlFileEntries, new CodeInspectorResultsProcessor(),
				"SAP Code Inspector results");

		int sciFilesCount = xmlFileEntries.size();
		if (sciFilesCount > 0) {
			// Set even when every record was skipped, so an export with only empty or unmapped SCI
			// files still counts as containing results.
			containsCodeInspectorResults = true;
		}

		logCvaSetupFailures();
	}

	/**
	 * Logs an error for every reason why the CVA (Code Vulnerability Analyzer)
	 * did not run.
	 */
	private void logCvaSetupFailures() {
		// The LinkedHashSet drops repeated explanations from many findings while keeping their
		// first-seen order, so each reason is logged once.
		Set<String> explanations = elementIssuesMap.getValues().stream()
				.map(CodeInspectorData::getCvaSetupFailureExplanation).filter(Objects::nonNull)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		for (String explanation : explanations) {
			LOGGER.error(
					"The security variant of the extended program check (CVA) did not run because {}. No CVA findings are imported from this SAP system.",
					explanation);
		}
	}

	/**
	 * Logs a single consolidated error for all Code Inspector execution failures.
	 */
	private void logExecutionFailures() {
		// Only the first failure's message goes into the log. The object names are sorted and
		// de-duplicated by the TreeSet.
		List<CodeInspectorData> failures = elementIssuesMap.getValues().stream()
				.filter(CodeInspectorData::isExecutionFailure).toList();
		if (failures.isEmpty()) {
			return;
		}

		Set<String> affectedObjects = failures.stream().map(CodeInspectorData::getObjectName)
				.collect(Collectors.toCollection(TreeSet::new));
		LOGGER.error(
				"SAP Code Inspector could not analyze {} object(s) {} because a check failed to execute: {} "
						+ "These are Code Inspector execution failures, not code findings, and were ignored.",
				affectedObjects.size(), affectedObjects, failures.get(0).getMessage());
	}

	/** Update all SAP Code Inspector results files according to the import mode. */
	public boolean updateCodeInspectorResultsFiles(List<String> abapElementPaths, boolean fullExport,
			Set<String> changedSourcePaths) throws GitBridgeException {
		if (!containsCodeInspectorResults) {
			// no .sci files to update
			return false;
		}

		// Without a full export and with no changed sources, files are rewritten only when the set
		// of findings differs from the committed one. Otherwise every element's file is written.
		boolean updateOnlyIfFindingsAddedOrRemoved = !fullExport && changedSourcePaths.isEmpty();
		List<String> sciFileNames = new ArrayList<>();
		for (String abapElementPath : abapElementPaths) {
			String sciFileName = updateCodeInspectorResultsFile(abapElementPath, updateOnlyIfFindingsAddedOrRemoved,
					changedSourcePaths.contains(abapElementPath));
			if (sciFileName != null) {
				sciFileNames.add(sciFileName);
			}
		}
		// Only files actually written are staged. Elements whose file was left untouched, or whose
		// deletion failed, are not passed on.
		return zipImporter.add(sciFileNames);
	}

	/**
	 * Updates the {@code *.sci} file for a single element and returns its
	 * relative path so it can be staged. Returns {@code null} if no file was
	 * written.
	 * <p>
	 * <ul>
	 * <li>if the source has changed, the file is always written and stamped with
	 * the current snapshot time</li>
	 * <li>otherwise, the stamp of the committed file is carried forward; if only
	 * added or removed findings should cause an update, the file is only written
	 * if the set of finding identities differs between committed and latest
	 * ones</li>
	 * </ul>
	 *
	 * @param sourceChanged true if the corresponding source file was modified in
	 *                      this snapshot.
	 */
	private String updateCodeInspectorResultsFile(String abapElementPath, boolean updateOnlyIfFindingsAddedOrRemoved,
			boolean sourceChanged) {
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);
		// A changed source always gets the current snapshot time, even if its findings match the
		// committed ones.
		if (sourceChanged) {
			// Always stamp results of changed element to create Diff
			return writeStampedResultsFile(abapElementPath, issues, exportToTime);
		}

		List<CodeInspectorData> committedIssues = readExistingResults(abapElementPath);
		// Comparison uses identities, so differences in fields outside FindingIdentity (such as
		// the stamp) do not trigger a rewrite.
		if (updateOnlyIfFindingsAddedOrRemoved
				&& findingIdentitiesOf(issues).equals(findingIdentitiesOf(committedIssues))) {
			// content is likely unchanged, file untouched
			return null;
		}

		// Keeps the previous stamp so an unchanged source does not look freshly analyzed. If
		// nothing was committed, the stamp is null.
		return writeStampedResultsFile(abapElementPath, issues, carriedForwardStamp(committedIssues));
	}

	/**
	 * Returns the first non-null {@code analyzedAfterSourceChangeAt} stamp of the
	 * committed findings, or {@code null} if there is none.
	 */
	private static @Nullable Instant carriedForwardStamp(
			List<CodeInspectorData> committedIssues) {
		return committedIssues.stream().map(CodeInspectorData::getAnalyzedAfterSourceChangeAt)
				.filter(Objects::nonNull).findFirst().orElse(null);
	}

	/** Writes {@code issues} stamped with {@code analyzedAfterSourceChangeAt} and returns the file name. */
	private String writeStampedResultsFile(String abapElementPath, List<CodeInspectorData> issues,
			@Nullable Instant analyzedAfterSourceChangeAt) {
		// Mutates the shared issue objects held in elementIssuesMap, so the stamp stays on them
		// for later use.
		issues.forEach(issue -> issue.setAnalyzedAfterSourceChangeAt(analyzedAfterSourceChangeAt));
		return writeCodeInspectorResultsFile(abapElementPath, issues);
	}

	/**
	 * Writes all SCI issues for the given ABAP element as json to the given file.
	 * Returns the written file name.
	 */
	private String writeCodeInspectorResultsFile(String abapElementPath, List<CodeInspectorData> issues) {
		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);
		try {
			// The old file is removed first. If that fails, null is returned and the element is
			// not staged.
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}

		try {
			// A failed write is only logged. The name is still returned, so the path is staged
			// anyway.
			FileSystemUtils.writeFile(sciFile, JsonUtils.serializeToJSON(issues), AbapUtils.ABAP_ENCODING);
		} catch (IOException e) {
			LOGGER.error("Writing Code Inspector results file " + sciFile + " failed.", e);
		}
		return sciFileName;
	}

	private static Set<FindingIdentity> findingIdentitiesOf(List<CodeInspectorData> issues) {
		return issues.stream().map(CodeInspectorGitImporter::toIdentity).collect(Collectors.toSet());
	}

	/**
	 * Reads the currently committed SCI issues of the given ABAP element, if there
	 * exists an existing file in the work tree or in {@code HEAD}. Returns an empty
	 * list if there is no existing file.
	 */
	private List<CodeInspectorData> readExistingResults(String abapElementPath) {
		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File existingSciFile = new File(zipImporter.getWorkTree(), sciFileName);
		try {
			String json = readExistingResultsJson(sciFileName, existingSciFile);
			if (json == null) {
				return List.of();
			}
			// Arrays.asList returns a fixed-size list. Callers only read it.
			return Arrays.asList(JsonUtils.deserializeFromJson(json, CodeInspectorData[].class));
		} catch (IOException | GitBridgeException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
			// A read or parse error behaves like a missing file: the committed findings count as
			// empty, so the comparison shows a difference and the file is rewritten.
			return List.of();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
			return List.of();
		}
	}

	/**
	 * Returns the contents of the existing {@code *.sci} file, looking first in the
	 * work tree and then in {@code HEAD}. Returns {@code null} if there is no file
	 * at all.
	 */
	private @Nullable String readExistingResultsJson(String sciFileName, File existingSciFile) throws IOException,
			GitBridgeException {
		// Worktree content takes precedence over HEAD, so a file already written in this run is
		// seen.
		if (existingSciFile.isFile()) {
			return FileSystemUtils.readFile(existingSciFile, AbapUtils.ABAP_ENCODING);
		}
		// not in the work tree -> try HEAD...
		return zipImporter.readContentFromHead(sciFileName, AbapUtils.ABAP_ENCODING);
	}

	private static FindingIdentity toIdentity(CodeInspectorData data) {
		return new FindingIdentity(data.getFindingTypeId(), data.getMessage(), data.getsObjectName(),
				data.getStartLine(), data.getColumnNumber());
	}

	/**
	 * Returns a list of all SCI issues for the given ABAP path. Elements are sorted
	 * by line number, finding type identifier and message. Enhances issues on class
	 * sections with line offset.
	 */
	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapUtils.createElementNameFromPath(abapElementPath);

		Set<CodeInspectorData> issues = elementIssuesMap.getCollection(abapElement);
		// Elements without results still get a file, containing an empty list.
		if (issues == null) {
			issues = new HashSet<>();
		}

		// The offset is added to each issue in place. Calling this twice for the same element
		// would shift lines twice.
		for (CodeInspectorData sciIssue : issues) {
			adjustLineIfClassSectionIssue(sciIssue, abapElementPath);
		}

		// Sorting gives the serialized JSON a stable order, so identical findings produce
		// identical files.
		return CollectionUtils.sort(issues, Comparator.comparing(CodeInspectorData::getStartLine)
				.thenComparing(CodeInspectorData::getFindingTypeId).thenComparing(CodeInspectorData::getMessage));
	}

	/**
	 * In case the issue belongs to a private/protected class section, the line must
	 * be adjusted by the line count of public sections. This is a somewhat
	 * expensive operation because the file needs to be read and parsed to
	 * determine the proper offset.
	 */
	private void adjustLineIfClassSectionIssue(CodeInspectorData issue, String abapElementPath) {
		// Only issues whose sub-object is a class include need a shift. Method-include offsets
		// were already applied while reading.
		if (!CodeInspectorUtils.CLASS_INCLUDE_PATTERN.matcher(issue.getsObjectName()).matches()) {
			return;
		}

		int sectionStartLine = 0;
		try {
			if (AbapUtils.isPrivateSectionInclude(issue.getsObjectName())) {
				sectionStartLine = privateSectionStartOffsetCache.findStartLineOfSection(abapElementPath);
			} else if (AbapUtils.isProtectedSectionInclude(issue.getsObjectName())) {
				sectionStartLine = protectedSectionStartOffsetCache.findStartLineOfSection(abapElementPath);
			}
		} catch (GitBridgeException e) {
			LOGGER.warn("Could not adjust line of SCI finding in " + abapElementPath + ":" + issue.getStartLine()
					+ " because file content was not readable. Leaving this finding unadjusted.");
			return;
		}

		// -1 means no section keyword was found. 0 is only possible for other class includes,
		// which leave sectionStartLine unchanged.
		if (sectionStartLine == -1) {
			LOGGER.warn("Could not adjust line of SCI finding in " + abapElementPath + ":" + issue.getStartLine()
					+ ". Could not find start line of private/protected section. Leaving this finding unadjusted.");
		} else if (sectionStartLine > 0) {
			// The section's first line is line 1 of the include, so the shift is one less than it.
			// Example: a section starting on line 12 turns include line 3 into line 14.
			issue.addElementOffset(sectionStartLine - 1);
		}
	}

	/**
	 * XML parser for SCI data.
	 */
	private class CodeInspectorResultsReader extends AbapExportXmlTableReaderBase<ECodeInspectorResultFields> {

		public CodeInspectorResultsReader(Reader content) throws GitBridgeException {
			super(ECodeInspectorResultFields.class);
			readRecords(content);
		}

		/** {@inheritDoc} */
		@Override
		protected ECodeInspectorResultFields getRecordElement() {
			return ECodeInspectorResultFields.item;
		}

		/** Reads a single SCI result from export and creates a corresponding entry. */
		@Override
		protected void processRecord() {
			String sobjName = getChildText(ECodeInspectorResultFields.SOBJNAME);
			String objType = getChildText(ECodeInspectorResultFields.OBJTYPE);
			String objName = getChildText(ECodeInspectorResultFields.OBJNAME);
			String sobjType = getChildText(ECodeInspectorResultFields.SOBJTYPE);
			UniqueAbapElementName abapElement = CodeInspectorUtils.buildAbapElementNameForCodeInspectorResult(objType,
					objName, sobjType, sobjName);

			if (abapElement == null) {
				return;
			}
			// A non-numeric count, line or column throws NumberFormatException out of the reader.
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));
			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS), getChildText(ECodeInspectorResultFields.CIUSER),
					objType, objName, getChildText(ECodeInspectorResultFields.TEST), errcnt, conseccnt, sobjName, sobjType, line, col,
					getChildText(ECodeInspectorResultFields.KIND), getChildText(ECodeInspectorResultFields.CODE),
					getChildText(ECodeInspectorResultFields.PARAM1), getChildText(ECodeInspectorResultFields.PARAM2),
					getChildText(ECodeInspectorResultFields.PARAM3), getChildText(ECodeInspectorResultFields.PARAM4),
					getChildText(ECodeInspectorResultFields.TEXT));

			// Only class results are shifted by their method include's offset. A missing or
			// non-positive offset leaves the line as exported.
			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				if (offset != null && offset > 0) {
					data.addElementOffset(offset);
				}
			}

			// Results are kept in a set per element, so duplicate records collapse only if
			// CodeInspectorData defines equality.
			elementIssuesMap.add(abapElement, data);
		}
	}

	/** Reads method includes from export and creates a map in {@link #methodIncludeOffsetMap}. */
	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		public MethodIncludesReader(Reader content) throws GitBridgeException {
			super(EMethodIncludeFields.class);
			readRecords(content);
		}

		/** {@inheritDoc} */
		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.ITEM;
		}

		/** Stores offsets for method includes in {@link #methodIncludeOffsetMap}. */
		@Override
		protected void processRecord() {
			String includeName = getChildText(EMethodIncludeFields.INCNAME);
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);

			int startLine = 0;
			// An empty start line counts as 0. With offset 10 and no start line, the stored offset
			// is 9. With start line 5, it is 14.
			if (!StringUtils.isEmpty(startLineText)) {
				startLine = Integer.parseInt(startLineText);
			}

			// Duplicate include names overwrite the earlier entry. The last record read wins.
			methodIncludeOffsetMap.put(includeName, offset + startLine - 1);
		}

	}

	/** IXmlTableProcessor wrapper for {@link MethodIncludesReader} */
	private class MethodIncludesProcessor implements ZipToGitImporterUtils.IXmlTableProcessor {
		@Override
		public void processXml(Reader content) throws GitBridgeException {
			// The reader constructor does all the work. The instance itself is not kept.
			new MethodIncludesReader(content);
		}
	}

	/** IXmlTableProcessor wrapper for {@link CodeInspectorResultsReader} */
	private class CodeInspectorResultsProcessor implements ZipToGitImporterUtils.IXmlTableProcessor {
		@Override
		public void processXml(Reader content) throws GitBridgeException {
			new CodeInspectorResultsReader(content);
		}
	}

	/**
	 * Finds and caches line offsets for private/protected sections in class
	 * includes.
	 */
	private class AbapClassSectionStartLineCache {

		/** The element pattern (e.g. "PRIVATE SECTION"). */
		private final Pattern sectionPattern;

		/** Cache for file path -> line offset. */
		private final Map<String, Integer> cache = new HashMap<>();

		private AbapClassSectionStartLineCache(Pattern sectionPattern) {
			this.sectionPattern = sectionPattern;
		}

		/**
		 * Finds the section line in the given include and updates the caches as
		 * necessary. Returns -1 if no section line was found.
		 */
		private int findStartLineOfSection(String abapElementPath) throws GitBridgeException {
			// Results are cached per element path, including -1, so each file is read and scanned
			// once per section type.
			Integer cachedOffset = cache.get(abapElementPath);
			if (cachedOffset != null) {
				return cachedOffset;
			}

			String abapFileContent = zipImporter.readContent(abapElementPath, AbapUtils.ABAP_ENCODING);
			// Linebreaks are counted before the match position, so the number relates to the line
			// holding the keyword.
			int privateSectionStartLine = countLinebreaksBeforePatternMatch(abapFileContent, sectionPattern);
			cache.put(abapElementPath, privateSectionStartLine);
			return privateSectionStartLine;
		}

		/**
		 * Finds the first position of the pattern in the content and counts the linebreaks
		 * up to this position. Returns -1 if no match was found.
		 */
		private static int countLinebreaksBeforePatternMatch(String abapFileContent, Pattern pattern) {
			Matcher matcher = pattern.matcher(abapFileContent);
			if (!matcher.find()) {
				return -1;
			}
			// Only the first match counts, even if it is in a comment or string.
			return StringUtils.countLines(abapFileContent.substring(0, matcher.start()), true);
		}
	}

	/**
	 * Identity of a finding used to compare committed and current results. The
	 * column is part of it, so a finding that only moved horizontally counts as
	 * changed.
	 */
	private record FindingIdentity(String findingTypeId, String message, String subObjectName, int startLine,
			int columnNumber) {
	}
}
