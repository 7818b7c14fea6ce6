package com.melnevo.index.findings.clangtidy.dev_utils;

import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Keeps the checked-in {@code guideline-rules-to-checks.tsv} mappings of
 * Melnevo's C++ guidelines synchronized with {@code clang-tidy}: rows that
 * name an alias are replaced by a row for the canonical check if clang-tidy
 * reports it, rows of checks that clang-tidy no longer reports are removed,
 * repeated rows of known checks are removed, and rows for the checks named by a
 * rule of {@link #GUIDELINE_DIRECTORIES_BY_STANDARD} are appended.
 * <p>
 * Rows that name an alias whose canonical check clang-tidy does not report are
 * kept as they are, but are reported, as that state is ambiguous: it occurs both
 * for deleted checks and because the {@code check-metadata.tsv} was generated
 * for a different clang-tidy version than the binary. Files and directories
 * other than the guideline mapping files are left untouched.
 */
public class ClangTidyGuidelineMappingUpdater {

	/** Guideline rule standards and the guideline directories they are mapped to. */
	@VisibleForTesting
	static final Map<String, List<String>> GUIDELINE_DIRECTORIES_BY_STANDARD = Map.ofEntries(
			Map.entry("CERT", List.of("cert-c-2016", "cert-c-2016-recommendations", "cert-cpp-2016")),
			Map.entry("CppCoreGuidelines", List.of("cpp-core-guideline")), Map.entry("CWE",
					List.of("cwe-software-development", "cwe-top-25-2023", "cwe-top-25-2024")));

	private static final Path GUIDELINES_DIRECTORY = Path
			.of("lib/eu.galriro.check/src/main/resources/META-INF/guidelines");

	private static final String GUIDELINE_RULES_TSV = "guideline-rules.tsv";
	private static final String GUIDELINE_RULES_TO_CHECKS_TSV = "guideline-rules-to-checks.tsv";

	private static final String RULE_ID_COLUMN = "ID in Guidelines";
	private static final String RULE_TITLE_COLUMN = "Readable Name";

	private ClangTidyGuidelineMappingUpdater() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Read the {@code check-metadata.tsv} from the {@code clang-tidy/} resource
	 * directory and derive the synchronized contents of the guideline mapping files.
	 */
	static GuidelineMappingUpdate updateFromCheckMetadata(List<CheckMapping> generatedMappings,
			Set<String> previousCheckIds) throws IOException {
		Optional<String> checkMetadata = ClangTidyCheckMetadataApplier.readCheckMetadata();
		if (checkMetadata.isEmpty()) {
			return new GuidelineMappingUpdate(Map.of(), List.of(
					"No clang-tidy/check-metadata.tsv found. The guideline mappings were not updated; run clang_tidy_doc_gen.py to generate the file."));
		}
		Set<String> reportedCheckIds = generatedMappings.stream().map(mapping -> mapping.checkId)
				.collect(Collectors.toSet());
		return updateGuidelines(ClangTidyCheckMetadataApplier.parseCheckMetadata(checkMetadata.get()),
				reportedCheckIds, previousCheckIds, readGuidelines(GUIDELINES_DIRECTORY));
	}

	/**
	 * Write the changed mapping files.
	 */
	static void write(GuidelineMappingUpdate update) throws IOException {
		write(update, GUIDELINES_DIRECTORY);
	}

	@VisibleForTesting
	static void write(GuidelineMappingUpdate update, Path guidelinesDirectory) throws IOException {
		for (Map.Entry<String, List<String>> changedGuideline : update.linesByGuideline().entrySet()) {
			Path mappingFile = guidelinesDirectory.resolve(changedGuideline.getKey())
					.resolve(GUIDELINE_RULES_TO_CHECKS_TSV);
			// The joined lines get one trailing newline, so a written file ends with exactly one
			// newline, matching how readMappingLines drops trailing blank lines.
			FileSystemUtils.writeFileUTF8(mappingFile, StringUtils.concat(changedGuideline.getValue(), "\n") + "\n");
		}
	}

	/**
	 * @param previousCheckIds
	 *            the clang-tidy check ids known before this update. Those that
	 *            clang-tidy no longer reports count as deleted, and their rows are
	 *            removed.
	 * @param guidelinesByDirectory
	 *            the guideline directory name, the rule titles from
	 *            {@value #GUIDELINE_RULES_TSV} and the lines of the guideline's
	 *            {@value #GUIDELINE_RULES_TO_CHECKS_TSV}.
	 * @return the lines that the guideline's {@value #GUIDELINE_RULES_TO_CHECKS_TSV}
	 *         should contain, synchronized with the clang-tidy checks and rules, for
	 *         every guideline directory whose file changed, plus a report of the
	 *         performed changes.
	 */
	@VisibleForTesting
	static GuidelineMappingUpdate updateGuidelines(
			Map<String, ClangTidyCheckMetadataApplier.CheckMetadata> metadataByCheckId, Set<String> reportedCheckIds,
			Set<String> previousCheckIds, Map<String, Guideline> guidelinesByDirectory) {
		// Deleted checks are the previously known ids clang-tidy no longer reports; allCheckIds is
		// the union, so a check counts as known if it was known before or is reported now.
		ClangTidyChecks checks = new ClangTidyChecks(metadataByCheckId, reportedCheckIds,
				CollectionUtils.differenceSet(previousCheckIds, reportedCheckIds),
				CollectionUtils.unionSet(previousCheckIds, reportedCheckIds));
		Report report = new Report();
		Map<String, SortedSet<GuidelineRow>> derivedRowsByGuideline = deriveRows(metadataByCheckId, reportedCheckIds,
				guidelinesByDirectory, report);

		Map<String, List<String>> linesByGuideline = new TreeMap<>();
		// Iterating in sorted directory order makes the report order stable between runs.
		for (Map.Entry<String, Guideline> guideline : new TreeMap<>(guidelinesByDirectory).entrySet()) {
			String directory = guideline.getKey();
			List<String> lines = updateGuideline(directory, guideline.getValue(),
					derivedRowsByGuideline.getOrDefault(directory, new TreeSet<>()), checks, report);
			// Only include files that actually change.
			if (!lines.equals(guideline.getValue().mappingLines())) {
				linesByGuideline.put(directory, lines);
			}
		}
		return new GuidelineMappingUpdate(linesByGuideline, report.describe());
	}

	/**
	 * Derive, per guideline directory, the rows for the clang-tidy guideline rules
	 * that are mapped onto the directory's guideline rules. Rows of aliases are
	 * mapped to the canonical check. Guideline rules that no Melnevo guideline
	 * defines and checks that clang-tidy does not report are reported but not added.
	 */
	private static Map<String, SortedSet<GuidelineRow>> deriveRows(
			Map<String, ClangTidyCheckMetadataApplier.CheckMetadata> metadataByCheckId, Set<String> reportedCheckIds,
			Map<String, Guideline> guidelinesByDirectory, Report report) {
		Map<String, SortedSet<GuidelineRow>> derivedRowsByGuideline = new HashMap<>();
		// Sorted iteration keeps the report entries in check id order.
		for (String checkId : new TreeSet<>(metadataByCheckId.keySet())) {
			ClangTidyCheckMetadataApplier.CheckMetadata metadata = metadataByCheckId.get(checkId);
			if (metadata.guidelineRules().isEmpty()) {
				continue;
			}
			// Rules are taken from the alias's metadata but recorded under the canonical check, so
			// several aliases of one check collapse into one row per rule through the sorted set.
			String canonicalCheckId = resolveCanonical(metadataByCheckId, checkId);
			// At this point only cycles and dangling aliases fail
			if (canonicalCheckId == null) {
				continue;
			}
			// A check is only added if clang-tidy reports its canonical id; otherwise it is
			// reported once per check with guideline rules, not per rule.
			if (!reportedCheckIds.contains(canonicalCheckId)) {
				report.addUnreportedCheck(canonicalCheckId);
				continue;
			}
			for (ClangTidyCheckMetadataApplier.GuidelineRuleReference rule : metadata.guidelineRules()) {
				if (!addRowsForRule(rule, canonicalCheckId, guidelinesByDirectory, derivedRowsByGuideline)) {
					report.addUndefinedRule(canonicalCheckId, rule);
				}
			}
		}
		return derivedRowsByGuideline;
	}

	/**
	 * @return whether the guidelines that clang-tidy names {@code rule} for define
	 *         the rule, so that a row for the rule can be added.
	 */
	private static boolean addRowsForRule(ClangTidyCheckMetadataApplier.GuidelineRuleReference rule,
			String canonicalCheckId, Map<String, Guideline> guidelinesByDirectory,
			Map<String, SortedSet<GuidelineRow>> derivedRowsByGuideline) {
		// An unknown standard fails the whole update, so a new standard in the metadata must be
		// added to the map before the mappings can be synchronized.
		List<String> directories = GUIDELINE_DIRECTORIES_BY_STANDARD.get(rule.standard());
		if (directories == null) {
			throw new IllegalStateException("clang-tidy/check-metadata.tsv lists a rule of the standard \""
					+ rule.standard() + "\", which "
					+ ClangTidyGuidelineMappingUpdater.class.getSimpleName()
					+ " does not know. Add it to GUIDELINE_DIRECTORIES_BY_STANDARD.");
		}
		boolean isDefined = false;
		for (String directory : directories) {
			Guideline guideline = guidelinesByDirectory.get(directory);
			// A guideline without a rule titles file has an empty title map, so no rule counts as
			// defined there and no row is derived for it.
			if (guideline == null || !guideline.ruleTitlesById().containsKey(rule.ruleId())) {
				continue;
			}
			// A rule defined in several directories of the same standard gets a row in each of
			// them.
			derivedRowsByGuideline.computeIfAbsent(directory, key -> new TreeSet<>())
					.add(new GuidelineRow(canonicalCheckId, rule.ruleId()));
			isDefined = true;
		}
		return isDefined;
	}

	/**
	 * @return the guideline's mapping lines with rows that name an alias replaced
	 *         by rows of the canonical checks, repeated rows removed, rows of
	 *         deleted checks removed, and rows derived from the clang-tidy metadata
	 *         appended. Rows of aliases whose canonical check clang-tidy does not
	 *         report are kept as they are, but reported.
	 */
	private static List<String> updateGuideline(String directory, Guideline guideline,
			SortedSet<GuidelineRow> derivedRows, ClangTidyChecks checks, Report report) {
		List<String> mappingLines = guideline.mappingLines();
		// An empty file has no header, so nothing is derived into it and it stays empty, even if
		// rows were derived for it.
		if (mappingLines.isEmpty()) {
			return mappingLines;
		}
		List<String> lines = new ArrayList<>();
		lines.add(mappingLines.getFirst());

		SortedMap<GuidelineRow, String> rowsToAdd = new TreeMap<>();
		// Derived rows start with an empty comment; alias rows seen below may supply one.
		derivedRows.forEach(derivedRow -> rowsToAdd.put(derivedRow, ""));
		// A row's rule and comment must not change by the mapping to shared canonical
		// checks, so this only ever adds a missing comment to the derived row.
		Set<GuidelineRow> presentRows = new HashSet<>();
		// The first line is the header and is copied as is; lines that do not parse as rows, such
		// as comments or blank lines, are kept verbatim.
		for (String line : mappingLines.subList(1, mappingLines.size())) {
			GuidelineRow row = parseRow(line);
			if (row == null || keepsRow(directory, line, row, checks, rowsToAdd, presentRows, report)) {
				lines.add(line);
			}
		}

		appendMissingRows(directory, guideline, rowsToAdd, presentRows, lines, report);
		return lines;
	}

	/**
	 * Records the fate of the mapping row at the current line and decides whether
	 * the line should be kept.
	 *
	 * @param presentRows
	 *            the rows that are already kept.
	 * @param rowsToAdd
	 *            the rows that are derived from the latest clang-tidy version, with
	 *            the comment they currently have.
	 */
	private static boolean keepsRow(String directory, String line, GuidelineRow row, ClangTidyChecks checks,
			SortedMap<GuidelineRow, String> rowsToAdd, Set<GuidelineRow> presentRows, Report report) {
		String canonicalCheckId = resolveCanonical(checks.metadataByCheckId(), row.checkId());
		// A null canonical id (dangling alias or cycle) skips alias handling, so such rows fall
		// through to the deletion and repetition checks below under their own id.
		if (canonicalCheckId != null && !canonicalCheckId.equals(row.checkId())) {
			if (checks.reportedCheckIds().contains(canonicalCheckId)) {
				// Map the row onto the canonical check instead.
				rowsToAdd.merge(new GuidelineRow(canonicalCheckId, row.ruleId()), parseComment(line),
						StringUtils::isEmptyOrElse);
				report.addReplacedAliasRow(directory, line, canonicalCheckId);
				return false;
			}
			// The canonical check is not reported by clang-tidy. This is ambiguous: it
			// happens both for checks which got deleted in the latest clang-tidy and
			// because check-metadata.tsv was generated for another clang-tidy version.
			// Thus delete only rows of checks that were known before but are no longer
			// reported, and keep and report all others.
			if (!checks.deletedCheckIds().contains(row.checkId())) {
				report.addKeptAliasRow(directory, row, canonicalCheckId);
			}
		}
		// Delete rows of checks which got deleted in newer versions of clang-tidy.
		if (checks.deletedCheckIds().contains(row.checkId())) {
			report.addRemovedDeletedCheckRow(directory, line);
			return false;
		}
		// Remove repeated rows of known checks; repeated rows of other checks stay.
		if (!presentRows.add(row) && checks.allCheckIds().contains(row.checkId())) {
			report.addRemovedRepeatedRow(directory, line);
			return false;
		}
		return true;
	}

	/**
	 * Appends the derived rows to the lines unless they were already kept by
	 * {@link #keepsRow}.
	 */
	private static void appendMissingRows(String directory, Guideline guideline,
			SortedMap<GuidelineRow, String> rowsToAdd, Set<GuidelineRow> presentRows, List<String> lines,
			Report report) {
		for (Map.Entry<GuidelineRow, String> rowToAdd : rowsToAdd.entrySet()) {
			GuidelineRow row = rowToAdd.getKey();
			if (presentRows.contains(row)) {
				continue;
			}
			String line = row.checkId() + "\t" + row.ruleId();
			if (!rowToAdd.getValue().isEmpty()) {
				line += "\t" + rowToAdd.getValue();
			}
			lines.add(line);
			report.addAddedRow(directory, row, guideline.ruleTitlesById().getOrDefault(row.ruleId(), ""));
		}
	}

	/**
	 * @return the canonical check id of the given check, or the check id itself, if
	 *         the check is not an alias. Returns {@code null} for dangling aliases
	 *         and aliases that form a cycle.
	 */
	private static @Nullable String resolveCanonical(
			Map<String, ClangTidyCheckMetadataApplier.CheckMetadata> metadataByCheckId, String checkId) {
		ClangTidyCheckMetadataApplier.CheckMetadata metadata = metadataByCheckId.get(checkId);
		// Checks without metadata are treated as canonical, so rows of checks missing from the
		// metadata keep their own id.
		if (metadata == null || metadata.aliasTarget() == null) {
			return checkId;
		}
		return ClangTidyCheckMetadataApplier.resolveAliasTarget(metadataByCheckId, checkId);
	}

	/**
	 * @return the row of the line, or {@code null} if the line is not a well-formed
	 *         mapping row.
	 */
	private static @Nullable GuidelineRow parseRow(String line) {
		// The limit -1 keeps trailing empty columns, so a line ending in a tab still has its
		// columns counted.
		String[] columns = line.split("\t", -1);
		if (columns.length < 2) {
			return null;
		}
		String checkId = columns[0].strip();
		String ruleId = columns[1].strip();
		// Rows with a blank check or rule column are not rows and are kept verbatim by the caller.
		if (checkId.isEmpty() || ruleId.isEmpty()) {
			return null;
		}
		return new GuidelineRow(checkId, ruleId);
	}

	private static String parseComment(String line) {
		String[] columns = line.split("\t", -1);
		// Only the third column is the comment; any further columns are dropped from a replaced
		// alias row.
		if (columns.length < 3) {
			return "";
		}
		return columns[2].strip();
	}

	@VisibleForTesting
	static Map<String, Guideline> readGuidelines(Path guidelinesDirectory) throws IOException {
		Map<String, Guideline> guidelinesByDirectory = new TreeMap<>();
		List<Path> directories;
		try (Stream<Path> entries = Files.list(guidelinesDirectory)) {
			// Only directories count; loose files in the guidelines directory are ignored.
			directories = entries.filter(path -> Files.isDirectory(path)).toList();
		}
		for (Path directory : directories) {
			Path mappingFile = directory.resolve(GUIDELINE_RULES_TO_CHECKS_TSV);
			if (!Files.isRegularFile(mappingFile)) {
				// Skip guideline directories without a mapping file.
				continue;
			}
			Map<String, String> ruleTitlesById = Map.of();
			Path rulesFile = directory.resolve(GUIDELINE_RULES_TSV);
			if (Files.isRegularFile(rulesFile)) {
				// A missing rule titles file leaves an empty map, which makes every rule of that
				// guideline undefined for deriving rows.
				ruleTitlesById = parseRuleTitles(FileSystemUtils.readFileUTF8(rulesFile), rulesFile);
			}
			guidelinesByDirectory.put(directory.getFileName().toString(),
					new Guideline(ruleTitlesById, readMappingLines(mappingFile)));
		}
		return guidelinesByDirectory;
	}

	/**
	 * @return the lines of the given mapping file, without trailing blank lines.
	 */
	private static List<String> readMappingLines(Path mappingFile) throws IOException {
		List<String> lines = new ArrayList<>(FileSystemUtils.readFileUTF8(mappingFile).lines().toList());
		// Trailing blank lines are removed so they neither count as rows nor make an unchanged
		// file look changed.
		while (!lines.isEmpty() && lines.getLast().isBlank()) {
			lines.removeLast();
		}
		return lines;
	}

	/**
	 * @return the rule titles of a {@value #GUIDELINE_RULES_TSV} file, by rule id.
	 */
	private static Map<String, String> parseRuleTitles(String content, Path rulesFile) {
		List<String> lines = content.lines().toList();
		if (lines.isEmpty()) {
			return Map.of();
		}
		List<String> header = Arrays.stream(lines.getFirst().split("\t", -1)).map(String::strip).toList();
		// Columns are found by header name, so their order in the file does not matter; only the
		// rule id column is required.
		int ruleIdColumn = header.indexOf(RULE_ID_COLUMN);
		if (ruleIdColumn < 0) {
			throw new IllegalStateException(rulesFile + " has no column \"" + RULE_ID_COLUMN + "\".");
		}
		int ruleTitleColumn = header.indexOf(RULE_TITLE_COLUMN);
		Map<String, String> ruleTitlesById = new HashMap<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] columns = line.split("\t", -1);
			// Rows without a rule id are skipped; a missing title column yields an empty title.
			if (ruleIdColumn >= columns.length || columns[ruleIdColumn].isBlank()) {
				continue;
			}
			String ruleTitle = "";
			if (ruleTitleColumn >= 0 && ruleTitleColumn < columns.length) {
				ruleTitle = columns[ruleTitleColumn].strip();
			}
			// A repeated rule id keeps the title of its last row.
			ruleTitlesById.put(columns[ruleIdColumn].strip(), ruleTitle);
		}
		return ruleTitlesById;
	}

	@VisibleForTesting
	record Guideline(Map<String, String> ruleTitlesById, List<String> mappingLines) {
	}

	/**
	 * The clang-tidy checks from the {@code check-metadata.tsv}, the checks
	 * clang-tidy reports, the previously known checks it no longer reports, and
	 * all known check ids.
	 */
	private record ClangTidyChecks(Map<String, ClangTidyCheckMetadataApplier.CheckMetadata> metadataByCheckId,
			Set<String> reportedCheckIds, Set<String> deletedCheckIds, Set<String> allCheckIds) {
	}

	/**
	 * A row of a {@value #GUIDELINE_RULES_TO_CHECKS_TSV} file, identified by its
	 * (check id, guideline rule id) columns.
	 */
	private record GuidelineRow(String checkId, String ruleId) implements Comparable<GuidelineRow> {

		/**
		 * The order by check id then rule id fixes the order in which missing rows are appended.
		 */
		private static final Comparator<GuidelineRow> ORDER = Comparator.comparing(GuidelineRow::checkId)
				.thenComparing(GuidelineRow::ruleId);

		@Override
		public int compareTo(GuidelineRow other) {
			return ORDER.compare(this, other);
		}
	}

	/**
	 * The result of {@link ClangTidyGuidelineMappingUpdater#updateFromCheckMetadata}.
	 *
	 * @param linesByGuideline
	 *            the changed guideline directory name and the lines that its
	 *            {@code guideline-rules-to-checks.tsv} should contain.
	 * @param report
	 *            the changes to print, one string per line.
	 */
	public record GuidelineMappingUpdate(Map<String, List<String>> linesByGuideline, List<String> report) {
	}

	/**
	 * Collects the changes made to the guideline mappings, grouped by category.
	 */
	private static class Report {

		private static final String ENTRY_INDENTATION = "    ";

		private final List<String> addedRows = new ArrayList<>();
		private final List<String> replacedAliasRows = new ArrayList<>();
		private final List<String> keptAliasRows = new ArrayList<>();
		private final List<String> removedDeletedCheckRows = new ArrayList<>();
		private final List<String> removedRepeatedRows = new ArrayList<>();
		private final List<String> undefinedRules = new ArrayList<>();
		private final List<String> unreportedChecks = new ArrayList<>();

		private void addAddedRow(String directory, GuidelineRow row, String ruleTitle) {
			// An added row's title is empty when the guideline does not define the rule, which
			// happens only for rows merged from alias rows.
			addedRows.add(entry(directory, row.checkId() + " " + row.ruleId() + " \"" + ruleTitle + "\""));
		}

		private void addReplacedAliasRow(String directory, String line, String canonicalCheckId) {
			replacedAliasRows.add(entry(directory, describeLine(line) + " -> " + canonicalCheckId));
		}

		private void addKeptAliasRow(String directory, GuidelineRow row, String canonicalCheckId) {
			keptAliasRows.add(entry(directory, row.checkId() + " " + row.ruleId() + " (alias of " + canonicalCheckId
					+ ")"));
		}

		private void addRemovedDeletedCheckRow(String directory, String line) {
			removedDeletedCheckRows.add(entry(directory, describeLine(line)));
		}

		private void addRemovedRepeatedRow(String directory, String line) {
			removedRepeatedRows.add(entry(directory, describeLine(line)));
		}

		private void addUndefinedRule(String checkId, ClangTidyCheckMetadataApplier.GuidelineRuleReference rule) {
			undefinedRules.add(ENTRY_INDENTATION + checkId + "  " + rule.standard() + ":" + rule.ruleId());
		}

		private void addUnreportedCheck(String checkId) {
			unreportedChecks.add(ENTRY_INDENTATION + checkId);
		}

		private List<String> describe() {
			List<String> lines = new ArrayList<>();
			// The count header is always printed, even for zero added rows; the other sections
			// appear only when they have entries.
			lines.add("Guideline mappings: added " + addedRows.size() + " rows.");
			lines.addAll(addedRows);
			addSection(lines, "Rows that named an alias, replaced by a row for the canonical check:",
					replacedAliasRows);
			addSection(lines,
					"Rows that name an alias, kept since clang-tidy does not report the canonical check. Check that clang-tidy/check-metadata.tsv was "
							+ "generated for the same clang-tidy version as the binary:",
					keptAliasRows);
			addSection(lines, "Rows of checks that clang-tidy no longer has, removed:", removedDeletedCheckRows);
			addSection(lines, "Repeated rows of clang-tidy checks, removed (the first occurrence stays):",
					removedRepeatedRows);
			addSection(lines, "Rules in clang-tidy/check-metadata.tsv that no Melnevo guideline defines, not added:",
					undefinedRules);
			addSection(lines, "Checks with guideline rules that clang-tidy does not report, not added:",
					unreportedChecks);
			return lines;
		}

		private static String entry(String directory, String text) {
			return ENTRY_INDENTATION + directory + ": " + text;
		}

		private static String describeLine(String line) {
			return line.replace("\t", " ").strip();
		}

		private static void addSection(List<String> lines, String heading, List<String> entries) {
			if (entries.isEmpty()) {
				return;
			}
			lines.add(heading);
			lines.addAll(entries);
		}
	}
}
