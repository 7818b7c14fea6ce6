/*
 * Regenerates the per-engine check mapping, confidence and CWE tables and the Markdown check
 * descriptions by downloading each engine's rule source file and documentation page and parsing
 * both with regular expressions. main walks the fixed engine list and calls updateEngine for each,
 * which downloads into a temp directory, parses the source into RuleInfo records and the docs into
 * DocRuleInfo records, then runs the writers. The writers locate their output through the static
 * currentHorusecEngine, so it must be set before any of them runs. checksRemovedFromMapping
 * carries the removed IDs from generateCheckMappings to deleteDescriptionsForRemovedChecks within
 * one engine's update. thereWereUpdateIssues collects doc-parsing problems across all engines for
 * the final warning.
 */
package com.melnevo.index.findings.horusec;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.melnevo.index.configuration.tools.HorusecConfiguration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Stateless utility run through main; all state lives in static fields and is reset or overwritten
 * per engine, so the class is not meant for concurrent runs.
 */
@SuppressWarnings({ "ClassCanBeRecord", "unused" })
public class HorusecUpdater {

	// Inserted into the rule-source address as the revision segment, so every engine's rules are
	// read from the same revision.
	private static final String UPDATE_VERSION = "v2.8.0";

	/**
	 * Do a cross-check with the descriptions found on the web to detect e.g.
	 * renamed issues.
	 */
	private static final boolean DO_WEB_CROSS_CHECK = false;

	// Relative paths resolve against the process working directory, so the tool must be started
	// from the directory that contains "server/".
	private static final Path CONFIG_RESOURCE_DIRECTORY = Path
			.of("server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/horusec/");

	private static final Path DESCRIPTION_DIRECTORY = Path
			.of("server/com.melnevo.index/check-descriptions/horusec");

	// Downloaded files for every engine land here and are overwritten on the next run; main
	// creates it before any download.
	private static final Path TEMP_DIR = CONFIG_RESOURCE_DIRECTORY.resolve("temp");

	private static final String TSV_FILE_FOR = "check-mappings-%s.tsv";

	private static final String CONFIDENCE_TSV_FILE_FOR = "check-confidence-%s.tsv";

	private static final String VULNERABILITY_TSV_FILE_FOR = "check-cwe-%s.tsv";

	private static final String HORUSEC_URL_DOCS_FILE_ROOT =
			"https://raw.githubusercontent.com/ZupIT/horusec-docs/main/content/en/cli/analysis-tools/open-source-horusec" +
					"-engine/";

	// The inner literal is formatted at class load: its first placeholder receives the version and
	// its second receives a literal "%s", so the result still takes one argument. updateEngine
	// later calls formatted(engine.name), turning "java" into the java engine's rules.go path.
	private static final String HORUSEC_URL_SRC_RULES_FOR = "https://raw.githubusercontent" +
			".com/ZupIT/horusec/%s/internal/services/engines/%s/rules.go".formatted(UPDATE_VERSION, "%s");

	// True for lines that are not wholly a line comment; loadRuleInfosFromSrcFile drops
	// commented-out lines so their ID or Name fields are not picked up as rule data. Trailing
	// comments after code stay.
	private static final Predicate<String> NO_LINE_COMMENT_PREDICATE = Pattern.compile("^\\s*//.*$")
			.asMatchPredicate()
			.negate();

	// Marks each rule-constructor function header; splitting on it yields one piece per rule, each
	// running up to the next header.
	private static final Pattern SRC_PATTERN_RULE_START = Pattern.compile(
			"func\\s+.+text\\.Rule\\s*\\{");

	private static final Pattern SRC_PATTERN_RULE_ID = Pattern.compile(
			"\\s*ID:\\s*\"(.*?)\"");

	private static final Pattern SRC_PATTERN_RULE_NAME = Pattern.compile(
			"\\s*Name:\\s*\"(.*?)\"");

	// DOTALL lets a quoted description span lines; the second pattern covers backtick raw strings,
	// which the loader tries only when no quoted form is found.
	private static final Pattern SRC_PATTERN_RULE_DESCRIPTION = Pattern.compile(
			"\\s*Description:\\s*\"(.*?)\"", Pattern.DOTALL);

	private static final Pattern SRC_PATTERN_RULE_DESCRIPTION_2 = Pattern.compile(
			"\\s*Description:\\s*`(.*?)`", Pattern.DOTALL);

	@SuppressWarnings("UnnecessaryEscape")
	private static final Pattern SRC_PATTERN_RULE_SEVERITY = Pattern.compile(
			"\\s*Severity:\\s*severities\\.(.*?)\\.ToString\\(\\)");

	@SuppressWarnings("UnnecessaryEscape")
	private static final Pattern SRC_PATTERN_RULE_CONFIDENCE = Pattern.compile(
			"\\s*Confidence:\\s*confidence\\.(.*?)\\.ToString\\(\\)");

	// Zero-width lookahead, so a split keeps each third-level heading at the start of its own
	// piece instead of consuming it.
	private static final Pattern DOC_PATTERN_RULE_START = Pattern.compile(
			"(?=###\\s+\\**)");

	// Used with matches(), so only a whole piece consisting of hashes, non-alphanumeric characters
	// and a newline counts as empty, such as a heading with only asterisks.
	private static final Pattern DOC_PATTERN_RULE_EMPTY = Pattern.compile(
			"^#+[^a-zA-Z0-9]*\n");

	private static final Pattern DOC_PATTERN_RULE_NAME_BOLD = Pattern.compile(
			"###\\s+\\*\\*(.+?)\\*\\*");

	private static final Pattern DOC_PATTERN_RULE_NAME_OTHER = Pattern.compile(
			"###\\s+(.+)");

	// Captures everything after the first closing alert shortcode line; the fallback captures
	// everything after the first line containing a hash.
	private static final Pattern DOC_PATTERN_RULE_DESCRIPTION = Pattern.compile(
			"\\{\\{% /alert %}}\\n(.*)", Pattern.DOTALL);

	private static final Pattern DOC_PATTERN_RULE_DESCRIPTION_2 = Pattern.compile(
			"#.*?\\n(.*)", Pattern.DOTALL);

	// Group 1 is a run of two or more uppercase letters, digits, dashes, spaces or colons directly
	// before whitespace and a parenthesised https link, so "CWE-798 (…)" produces a pair; the run
	// can include a preceding space.
	private static final Pattern VULNERABILITY_LINK_PATTERN = Pattern.compile(
			"([-A-Z0-9 :]{2,})\\s+?\\((https://.+?)\\)");

	private static final Pattern GENERIC_LINK_PATTERN = Pattern.compile(
			"\\((https://.+?)\\)");

	// Matches from ". For more information" through the last parenthesised link to the end of the
	// text; replacing it with "." keeps the sentence before it terminated.
	private static final Pattern LAST_SENTENCE_WITH_LINK_PATTERN = Pattern.compile(
			"\\. For more information .+?\\((https://.+?)\\).*?$");

	private static final PrintStream OUT = System.out;

	private static final PrintStream ERR = System.out;

	// Each name is used both in the remote rule-source path and in all output file and directory
	// names; the doc file name is appended to the documentation root.
	private static final List<EngineInfo> HORUSEC_ENGINES = List.of(
			new EngineInfo("csharp", "horusec-csharp.md"),
			new EngineInfo("java", "horusec-java.md"),
			new EngineInfo("javascript", "horusec-nodejs.md"),
			new EngineInfo("jvm", "horusec-mobile-java-and-kotlin.md"),
			new EngineInfo("kotlin", "horusec-kotlin.md"),
			new EngineInfo("swift", "horusec-swift.md")
	);

	/**
	 * These rules have descriptions that have been overwritten manually. We keep
	 * them here to prevent them getting reset.
	 */
	private static final Set<String> RULES_WITH_OVERWRITTEN_DESCRIPTION = Set.of(
			"HS-JAVA-39",
			"HS-JAVA-44",
			"HS-JAVA-77",
			"HS-JAVA-108",
			"HS-JAVA-119",

			"HS-JAVA-99",
			"HS-JAVA-100",
			"HS-JAVA-101",
			"HS-JAVA-107"
	);

	// currentHorusecEngine is read by every writer and by loadCheckMappings; thereWereUpdateIssues
	// is only ever set to true; checksRemovedFromMapping is reset per engine in updateEngine.
	private static EngineInfo currentHorusecEngine;
	private static boolean thereWereUpdateIssues = false;
	private static List<String> checksRemovedFromMapping = Collections.emptyList();

	// Streams the body straight into the destination file, replacing it, and checks the status
	// only afterwards. A non-200 status leaves the body on disk but throws, and the exception
	// propagates through main, so any remaining engines are not updated.
	private static void downloadFile(String fileUrl, Path destination) throws IOException, InterruptedException {
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(fileUrl))
				.build();
		OUT.printf("Downloading %s to %s%n", fileUrl, destination);
		HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(destination));

		if (response.statusCode() != 200) {
			throw new IOException("Could not download file, response was " + response.statusCode());
		}
	}

	// Returns the requested group of the first match anywhere in the content; the group-count
	// check yields empty instead of throwing when the pattern has fewer groups than requested.
	private static Optional<String> getFirstMatch(String content, Pattern pattern, int group) {
		Matcher matcher = pattern.matcher(content);
		if (matcher.find() && matcher.groupCount() >= group) {
			return Optional.of(matcher.group(group));
		}
		return Optional.empty();
	}

	// Joins non-comment lines, then splits at each rule header; piece 0 is the preamble before the
	// first rule, so the loop starts at 1. A missing ID, Name, Severity or Confidence, or a
	// missing description in both forms, throws NoSuchElementException and aborts the whole run.
	// The result is a set, so pieces that yield equal records collapse into one.
	private static @NonNull Set<RuleInfo> loadRuleInfosFromSrcFile(Path rulesFile) throws IOException {
		OUT.printf("Loading rules from source file: %s%n", rulesFile);
		String fileContents = Files.readAllLines(rulesFile).stream()
				.filter(NO_LINE_COMMENT_PREDICATE)
				.collect(Collectors.joining("\n"));
		String[] rulesSplit = SRC_PATTERN_RULE_START.split(fileContents);

		Set<RuleInfo> parsedRules = new HashSet<>();

		for (int i = 1; i < rulesSplit.length; i++) {
			String ruleContent = rulesSplit[i];

			String ruleId = getFirstMatch(ruleContent, SRC_PATTERN_RULE_ID, 1).orElseThrow();
			String ruleName = getFirstMatch(ruleContent, SRC_PATTERN_RULE_NAME, 1).orElseThrow();
			String ruleDescription = getFirstMatch(ruleContent, SRC_PATTERN_RULE_DESCRIPTION, 1)
					.orElseGet(() -> getFirstMatch(ruleContent, SRC_PATTERN_RULE_DESCRIPTION_2, 1)
							.orElseThrow());
			String ruleSeverity = getFirstMatch(ruleContent, SRC_PATTERN_RULE_SEVERITY, 1).orElseThrow();
			String ruleConfidence = getFirstMatch(ruleContent, SRC_PATTERN_RULE_CONFIDENCE, 1).orElseThrow();

			parsedRules.add(new RuleInfo(ruleId, ruleName, ruleDescription, ruleSeverity, ruleConfidence,
					extractVulnerabilityLinks(ruleDescription), extractGenericLinks(ruleDescription)));
		}

		return parsedRules;
	}

	// Unlike the source parser, this one never throws on missing fields: it logs, marks
	// thereWereUpdateIssues, and skips the piece only when no name is found, keeping a null ID or
	// description otherwise. Piece 0, the text before the first heading, is ignored.
	private static @NonNull Set<DocRuleInfo> loadRuleDescFromDocFile(Path docFile) throws IOException {
		OUT.printf("Loading rules from documentation file: %s%n", docFile);
		String fileContents = Files.readString(docFile);
		String[] rulesSplit = DOC_PATTERN_RULE_START.split(fileContents);

		Set<DocRuleInfo> parsedRules = new HashSet<>();

		for (int i = 1; i < rulesSplit.length; i++) {
			String ruleContent = rulesSplit[i];

			if (DOC_PATTERN_RULE_EMPTY.matcher(ruleContent).matches()) {
				continue;
			}

			// A bold heading name is preferred; otherwise the whole rest of the heading line is
			// taken, which may still contain markup.
			@Nullable
			String ruleName = getFirstMatch(ruleContent, DOC_PATTERN_RULE_NAME_BOLD, 1)
					.orElseGet(() -> getFirstMatch(ruleContent, DOC_PATTERN_RULE_NAME_OTHER, 1).orElse(null));
			if (ruleName == null) {
				ERR.printf("ERROR: cannot determine rule name%n -> SKIPPING!%n-----%n%s%n-----%n", ruleContent.trim());
				thereWereUpdateIssues = true;
				continue;
			}
			ruleName = ruleName.trim();

			// The doc pages are expected to quote the ID in the same 'ID: "…"' form as the source,
			// so the source pattern is reused here.
			@Nullable
			String ruleId = getFirstMatch(ruleContent, SRC_PATTERN_RULE_ID, 1).orElse(null);
			if (ruleId == null) {
				ERR.printf("ERROR: cannot determine rule ID for '%s'%n -> will continue!%n-----%n%s%n-----%n", ruleName,
						ruleContent.trim());
				thereWereUpdateIssues = true;
			} else {
				ruleId = ruleId.trim();
			}

			@Nullable
			String ruleDescription = getFirstMatch(ruleContent, DOC_PATTERN_RULE_DESCRIPTION, 1)
					.orElseGet(() -> getFirstMatch(ruleContent, DOC_PATTERN_RULE_DESCRIPTION_2, 1).orElse(null));
			if (ruleDescription == null) {
				ERR.printf("ERROR: cannot determine rule description for '%s'%n -> will continue!%n-----%n%s%n-----%n",
						ruleName, ruleContent.trim());
				thereWereUpdateIssues = true;
			} else {
				ruleDescription = ruleDescription.trim();
			}

			parsedRules.add(new DocRuleInfo(ruleId, ruleName, ruleDescription));
		}

		return parsedRules;
	}

	// Order matters: checksRemovedFromMapping is cleared before generateCheckMappings may fill it,
	// and the deletion step runs after all writers so it sees this engine's removals. The doc set
	// is parsed and counted on every run but is otherwise used only by the cross-check.
	private static void updateEngine(EngineInfo engine) throws IOException, InterruptedException {
		currentHorusecEngine = engine;
		Path docFile = TEMP_DIR.resolve(engine.name + "-docfile");
		Path ruleFile = TEMP_DIR.resolve(engine.name + "-rulefile");

		downloadFile(HORUSEC_URL_DOCS_FILE_ROOT + engine.docFileName, docFile);
		downloadFile(HORUSEC_URL_SRC_RULES_FOR.formatted(engine.name), ruleFile);

		Set<RuleInfo> srcRuleInfos = loadRuleInfosFromSrcFile(ruleFile);
		// Load rule descriptions from the documentation
		Set<DocRuleInfo> docRuleInfos = loadRuleDescFromDocFile(docFile);

		OUT.printf("Loaded %d rules from source and %d from docs%n", srcRuleInfos.size(), docRuleInfos.size());

		// Only a warning; the outputs are generated from the source rules alone, whatever the docs
		// contain.
		if (srcRuleInfos.size() != docRuleInfos.size()) {
			ERR.println("WARNING: Number of rules loaded from source and docs differ!");
		}

		checksRemovedFromMapping = Collections.emptyList();
		generateAndWriteCheckMappings(srcRuleInfos);
		generateAndWriteDescriptions(srcRuleInfos);
		generateAndWriteConfidenceMapping(srcRuleInfos);
		generateAndWriteVulnerabilityMapping(srcRuleInfos);

		deleteDescriptionsForRemovedChecks();

		if (DO_WEB_CROSS_CHECK) {
			crossCheckWithWebDocs(srcRuleInfos, docRuleInfos);
		}
	}

	// Diagnostic only; it writes nothing. Collectors.toMap throws IllegalStateException if two
	// source rules share an ID. Each doc rule is classified: an ID unknown to the source means
	// unimplemented; no ID but a matching name means implemented without an ID; no ID and no
	// matching name means unimplemented and missing an ID; otherwise its names are compared
	// ignoring case and its ID is recorded as documented.
	private static void crossCheckWithWebDocs(Set<RuleInfo> srcRuleInfos, Set<DocRuleInfo> docRuleInfos) {
		Map<String, RuleInfo> ruleInfoMap =
				srcRuleInfos.stream().collect(Collectors.toMap(RuleInfo::id, Function.identity()));
		Multimap<String, RuleInfo> ruleInfoNameMap =
				srcRuleInfos.stream().collect(Multimaps.toMultimap(RuleInfo::name, Function.identity(), ArrayListMultimap::create));

		Set<String> ruleIdsWithDoc = new HashSet<>();
		// Rules that are defined on the doc page but not in the implementation
		// might not even be enforced by the engine
		Set<DocRuleInfo> unimplementedRules = new HashSet<>();
		// Special case of "unimplementedRules": Rule is documented, but not present at all
		Set<DocRuleInfo> unimplementedMissingIdRules = new HashSet<>();
		// Special case of "unimplementedRules": Rule is implemented, but has no ID on doc page
		Set<DocRuleInfo> implementedMissingIdRules = new HashSet<>();

		for (DocRuleInfo ruleDoc : docRuleInfos) {
			if (ruleDoc.id != null && !ruleInfoMap.containsKey(ruleDoc.id)) {
				unimplementedRules.add(ruleDoc);
			} else if (ruleDoc.id == null) {
				if (ruleInfoNameMap.containsKey(ruleDoc.name)) {
					implementedMissingIdRules.add(ruleDoc);
				} else {
					unimplementedMissingIdRules.add(ruleDoc);
				}
			} else {
				RuleInfo ruleInfo = ruleInfoMap.get(ruleDoc.id);
				if (!ruleInfo.name.equalsIgnoreCase(ruleDoc.name)) {
					ERR.printf("WARNING: unequal names for same ID: %s%nName: %s%n      %s%n", ruleInfo.id,
							ruleInfo.name, ruleDoc.name);
				}
				ruleIdsWithDoc.add(ruleInfo.id);
			}
		}

		// Source IDs never matched by a documented ID are listed as unseen.
		if (!ruleIdsWithDoc.equals(ruleInfoMap.keySet())) {
			OUT.println("\n=== UNSEEN ===\n");
			List<RuleInfo> unseenRules =
					srcRuleInfos.stream().filter(e -> !ruleIdsWithDoc.contains(e.id)).toList();
			for (RuleInfo rule : unseenRules) {
				OUT.printf("ID: %s%nName: %s%n", rule.id, rule.name);
			}
		}

		OUT.printf("=== unimplementedRules ===%n%s%n",
				unimplementedRules.stream().map(DocRuleInfo::toString).collect(Collectors.joining("\n")));
		OUT.printf("=== unimplementedMissingIdRules ===%n%s%n",
				unimplementedMissingIdRules.stream().map(DocRuleInfo::toString).collect(Collectors.joining("\n")));
		OUT.printf("=== implementedMissingIdRules ===%n%s%n",
				implementedMissingIdRules.stream().map(DocRuleInfo::toString).collect(Collectors.joining("\n")));
	}

	private static void generateAndWriteCheckMappings(Set<RuleInfo> ruleInfos) throws IOException {
		Path tsvPath = CONFIG_RESOURCE_DIRECTORY.resolve(TSV_FILE_FOR.formatted(currentHorusecEngine.name));
		OUT.printf("Generating check mappings in: %s%n", tsvPath);

		List<CheckMapping> mappings = generateCheckMappings(ruleInfos);

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(tsvPath.toFile(), mappings);
	}

	// Files of the listed overwritten rules are never touched, so manual edits survive reruns.
	// Other rules get a fresh description on every run.
	private static void generateAndWriteDescriptions(Set<RuleInfo> ruleInfos) throws IOException {
		Path descriptionDir = DESCRIPTION_DIRECTORY.resolve(currentHorusecEngine.name);
		OUT.printf("Generating descriptions in %s%n", descriptionDir);
		Files.createDirectories(descriptionDir);

		for (RuleInfo rule : ruleInfos) {

			// Skip rules with manually overwritten descriptions, so their existing files are kept
			if (RULES_WITH_OVERWRITTEN_DESCRIPTION.contains(rule.id)) {
				OUT.printf("INFO: Skipping description generation due to overwrite: %s - %s%n", rule.id, rule.name);
				continue;
			}

			Path descriptionPath = descriptionDir.resolve(rule.id + ".md");
			// An existing description is renamed to "<id>.md.bak" before rewriting; a backup
			// from an earlier run is replaced.
			if (Files.exists(descriptionPath)) {
				Files.move(descriptionPath, descriptionPath.resolveSibling(descriptionPath.getFileName() + ".bak"),
						StandardCopyOption.REPLACE_EXISTING);
			}
			Files.writeString(descriptionPath, generateDescription(rule));
		}
	}

	private static @NonNull List<VulnerabilityLink> extractVulnerabilityLinks(@NonNull String checkDescription) {
		Matcher matcher = VULNERABILITY_LINK_PATTERN.matcher(checkDescription);
		List<VulnerabilityLink> links = new ArrayList<>();
		while (matcher.find()) {
			links.add(new VulnerabilityLink(
					matcher.group(1),
					matcher.group(2)
			));
		}
		return links;
	}

	private static @NonNull List<String> extractGenericLinks(@NonNull String checkDescription) {
		Matcher matcher = GENERIC_LINK_PATTERN.matcher(checkDescription);
		List<String> links = new ArrayList<>();
		while (matcher.find()) {
			links.add(matcher.group(1));
		}
		return links;
	}

	// Text without the trailing "For more information" sentence is returned unchanged.
	private static @NonNull String removeLastSentenceIfNeeded(@NonNull String checkDescription) {
		Matcher matcher = LAST_SENTENCE_WITH_LINK_PATTERN.matcher(checkDescription);
		return matcher.replaceFirst(".");
	}

	// Builds the description body followed by an optional Links section. Because the generic
	// pattern also matches every link already captured as a vulnerability link, addedLinks stops
	// those from being listed twice; a rule whose only link is "CWE-798 (…)" gets one "+ CWE-798 –
	// …" line and no plain entry.
	private static @NonNull String generateDescription(@NonNull RuleInfo rule) {
		StringBuilder desc = new StringBuilder();
		desc.append(removeLastSentenceIfNeeded(rule.description));
		if (!rule.vulnerabilityLinks.isEmpty() || !rule.genericLinks.isEmpty()) {
			desc.append("\n\n### Links\n\n");
		}
		Set<String> addedLinks = new HashSet<>();
		if (!rule.vulnerabilityLinks.isEmpty()) {
			for (VulnerabilityLink l : rule.vulnerabilityLinks) {
				desc.append("+ %s – %s\n".formatted(l.id, l.link));
				addedLinks.add(l.link);
			}
		}
		if (!rule.genericLinks.isEmpty()) {
			rule.genericLinks.stream()
					.filter(l -> !addedLinks.contains(l))
					.map(link -> "+ %s\n".formatted(link))
					.forEach(desc::append);
		}

		return desc.toString();
	}

	private static List<CheckMapping> generateCheckMappings(Set<RuleInfo> ruleInfos) {
		Map<String, CheckMapping> oldMappings = loadCheckMappings();
		Map<String, String> newChecks =
				ruleInfos.stream().collect(Collectors.toMap(e -> e.id, e -> e.name));

		List<CheckMapping> newMappings = new ArrayList<>();

		oldMappings.keySet().stream()
				.filter(newChecks::containsKey)
				.map(oldMappings::get)
				.forEach(newMappings::add);
		OUT.printf("Reusing %d out of %d old mappings%n", newMappings.size(), oldMappings.size());

		// The difference is taken against the reused IDs rather than the new rule set, which gives
		// the same result because reused IDs are exactly the old IDs still present.
		List<String> removedChecks =
				CollectionUtils.differenceSet(oldMappings.keySet(),
								newMappings.stream().map(e -> e.checkId).collect(Collectors.toSet()))
						.stream().sorted().toList();
		// The field is assigned only when something was removed; the empty reset in updateEngine
		// covers the other case.
		if (!removedChecks.isEmpty()) {
			ERR.printf("WARNING: %d check mappings removed:%n%s", removedChecks.size(),
					removedChecks.stream().map(e -> "  " + e + "\n").collect(Collectors.joining()));
			checksRemovedFromMapping = removedChecks;
		}

		for (var entry : newChecks.entrySet()) {
			String checkId = entry.getKey();
			String checkName = entry.getValue();

			if (oldMappings.containsKey(checkId)) {
				continue;
			}

			String readableName = getReadableCheckName(checkId, checkName);

			CheckMapping mapping = new CheckMapping(
					checkId, readableName, "TODO", "TODO", null);
			newMappings.add(mapping);
		}

		// String ordering, so "HS-JAVA-10" sorts before "HS-JAVA-2".
		newMappings.sort(Comparator.comparing(e -> e.checkId));

		return newMappings;
	}

	// Reads the previously written table as a classpath resource next to HorusecConfiguration; if
	// it is absent, an empty map is returned and every rule is treated as new.
	private static Map<String, CheckMapping> loadCheckMappings() {
		Optional<Resource> resource = Resource.asOptional(HorusecConfiguration.class,
				"horusec/" + HorusecUpdater.TSV_FILE_FOR.formatted(currentHorusecEngine.name));
		return resource.map(r -> CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(r, true, true))
				.orElseGet(CollectionUtils::emptyMap);
	}

	// For example "Some Rule" with "HS-JAVA-39" gives "Some Rule (HS-JAVA-39)"; the same text
	// appears in mappings and the confidence table.
	private static String getReadableCheckName(String checkId, String checkName) {
		return "%s (%s)".formatted(checkName, checkId);
	}

	// Writes a header, then one row per vulnerability link, with rules sorted by ID; rules without
	// links produce no rows. CREATE plus TRUNCATE_EXISTING replaces any earlier file.
	private static void generateAndWriteVulnerabilityMapping(Set<RuleInfo> ruleInfos) throws IOException {
		Path tsvPath = CONFIG_RESOURCE_DIRECTORY.resolve(VULNERABILITY_TSV_FILE_FOR.formatted(currentHorusecEngine.name));
		OUT.printf("Generating vulnerability (CWE) info in: %s%n", tsvPath);

		String header = "ID in Tool\tVulnerability\tLink";
		List<String> lines = Stream.concat(Stream.of(header),
						ruleInfos.stream()
								.filter(r -> !r.vulnerabilityLinks.isEmpty())
								.sorted(Comparator.comparing(RuleInfo::id))
								.flatMap(r -> r.vulnerabilityLinks.stream()
										.map(l -> r.id + "\t" + l.id + "\t" + l.link)
								)
				)
				.toList();

		Files.write(tsvPath, lines,
				StandardCharsets.UTF_8,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);

	}

	// Unlike the CWE table, every rule gets exactly one row, sorted by ID, holding the severity
	// and confidence names as captured from the source.
	private static void generateAndWriteConfidenceMapping(Set<RuleInfo> ruleInfos) throws IOException {
		Path tsvPath = CONFIG_RESOURCE_DIRECTORY.resolve(CONFIDENCE_TSV_FILE_FOR.formatted(currentHorusecEngine.name));
		OUT.printf("Generating confidence info in: %s%n", tsvPath);

		String header = "ID in Tool\tReadable Name\tConfidence\tSeverity";
		List<String> lines = Stream.concat(Stream.of(header),
						ruleInfos.stream()
								.sorted(Comparator.comparing(RuleInfo::id))
								.map(r -> r.id + "\t"
										+ getReadableCheckName(r.id, r.name) + "\t"
										+ r.confidence + "\t" + r.severity)
				)
				.toList();

		Files.write(tsvPath, lines,
				StandardCharsets.UTF_8,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);

	}

	// Only the ".md" file is deleted; any ".bak" backup from an earlier run remains.
	private static void deleteDescriptionsForRemovedChecks() throws IOException {
		if (!CollectionUtils.isNullOrEmpty(checksRemovedFromMapping)) {
			Path descriptionDir = DESCRIPTION_DIRECTORY.resolve(currentHorusecEngine.name);
			OUT.printf("Deleting %d descriptions for removed checks in %s%n", checksRemovedFromMapping.size(),
					descriptionDir);

			for (String checkId : checksRemovedFromMapping) {
				Path descriptionPath = descriptionDir.resolve(checkId + ".md");
				Files.deleteIfExists(descriptionPath);
			}
		}
	}

	// Engines are processed in list order, and the first exception stops the run, leaving earlier
	// engines' outputs written and later ones unchanged.
	public static void main(String[] args) throws IOException, FormatException, InterruptedException {
		OUT.printf("Start: using %s as target directory%n", CONFIG_RESOURCE_DIRECTORY);
		Files.createDirectories(TEMP_DIR);
		OUT.printf("Using %s as temp directory%n", TEMP_DIR);

		OUT.printf("Going to update rules for %d Horusec engines (aka rule categories)%n", HORUSEC_ENGINES.size());
		int updateCount = 0;
		for (EngineInfo engine : HORUSEC_ENGINES) {
			OUT.printf("Updating %s%n", engine.name);
			updateEngine(engine);
			updateCount++;
			OUT.println();
		}

		OUT.printf("Finished. Updated %d engines%n", updateCount);
		if (thereWereUpdateIssues) {
			ERR.println("\nWARNING: There were issues during the update!\n  -> Check the console output!");
		}
	}

	private record EngineInfo(String name, String docFileName) {

	}

	// Holds the raw captured strings; both link lists are derived from the description at parse
	// time.
	private record RuleInfo(
			String id,
			String name,
			String description,
			String severity,
			String confidence,
			List<VulnerabilityLink> vulnerabilityLinks,
			List<String> genericLinks
	) {

	}

	// ID and description may be null when the doc page lacks them; the name is never null.
	private record DocRuleInfo(
			String id,
			String name,
			String description
	) {

	}

	// The ID is the captured text before the link, such as a CWE label, and is written unchanged
	// to the CWE table and Links section.
	private record VulnerabilityLink(
			String id,
			String link
	) {

	}
}
