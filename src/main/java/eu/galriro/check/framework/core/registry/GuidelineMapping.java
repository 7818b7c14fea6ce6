package eu.galriro.check.framework.core.registry;

import com.melnevo.commons.MelnevoInstallationUtils;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Holds mappings between rules and their guidelines, as well as check IDs and the rules they implement/represent.
 *
 * Guidelines are read from the resources at "/META-INF/guidelines/{guideline_name}/" and from the sub-directories of
 * the custom guideline config folder, which have the same structure. Each guideline directory contains three files.
 *
 * <h2>guideline.txt</h2>
 * Metadata of the guideline, one "key: value" pair per line:
 *
 * <pre>
 *     Readable Name: {String}
 *     Language: {comma-separated languages}
 *     Author/Organization: {String}
 *     Release Date: {String}
 *     Description: {String}
 *     Further Info URL: {String}
 * </pre>
 *
 * <h2>guideline-rules.tsv</h2>
 * The rules of the guideline. Files are encoded in UTF-8 and use tab ('\t') as the separator. The first line is a
 * header, every further line holds the rule ID, the rule name and an optional rule category.
 *
 * <h2>guideline-rules-to-checks.tsv</h2>
 * The mapping from checks to rules, again tab-separated with a header line. Every further line holds a check ID and
 * the ID of a rule of the guideline that the check is mapped to.
 */
public class GuidelineMapping {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String GUIDELINE_METADATA_FILE = "guideline.txt";
	private static final String GUIDELINE_RULES_TSV = "guideline-rules.tsv";
	private static final String GUIDELINE_RULES_TO_CHECKS_TSV = "guideline-rules-to-checks.tsv";

	/** The main singleton instance. Initialized in {@link #getInstance}. */
	private static GuidelineMapping instance = null;

	/** All available guidelines. */
	private final List<Guideline> guidelines = new ArrayList<>();

	/** All available rules, by rule ID and guideline name. */
	private final TwoDimHashMap<String, String, RulesetInfo> rulesByRuleIdAndGuideline = new TwoDimHashMap<>();
	private final TwoDimHashMap<String, String, RulesetInfo> rulesByGuidelineAndDescription = new TwoDimHashMap<>();

	/** All available rules by check ID, per language of the guidelines. */
	private final Map<ELanguage, ListMap<String, RulesetInfo>> rulesByCheckIdByLanguage = new HashMap<>();

	/**
	 * All available rules by check ID across all languages. This data can be used
	 * to display the rule names and IDs within the analysis profiles editor for
	 * checks.
	 */
	private final ListMap<String, RulesetInfo> rulesByCheckId = new ListMap<>();

	/** Defines the directory where custom guidelines are located. */
	private static final String CUSTOM_GUIDELINE_FOLDER = "guidelines";

	/**
	 * Optional directory where custom guidelines are located. Each directory has
	 * the same structure as the internal guideline resources.
	 */
	private final @Nullable File guidelineDirectory;

	private record GuidelineInfo(String name, List<String> guidelineTxt, List<String> guidelineRuleTxt,
			List<String> rulesToChecksTsv) {
	}

	private GuidelineMapping(Class<?> clazz, @Nullable File guidelineDirectory) {
		this.guidelineDirectory = guidelineDirectory;
		ListMap<String, GuidelineInfo> customGuidelines = loadCustomGuidelines();
		ListMap<String, GuidelineInfo> guidelineResources = getResourceByGuideline(clazz);

		// Built-in resources are read before custom guidelines, so a custom rule with the same
		// rule ID and guideline name replaces the built-in one, and custom guidelines follow
		// built-ins in the guideline list.
		readGuidelines(guidelineResources);
		readGuidelines(customGuidelines);
	}

	/**
	 * An IOException stops reading the remaining guidelines of this map; guidelines read before it
	 * stay registered.
	 */
	private void readGuidelines(ListMap<String, GuidelineInfo> guidelineResources) {
		try {

			for (String guidelineId : guidelineResources.getKeys()) {

				// Read the metadata for the guideline
				GuidelineInfo guidelineInfo = guidelineResources.getCollectionOrEmpty(guidelineId).getFirst();
				List<String> guidelineMetadata = guidelineInfo.guidelineTxt;
				Guideline guideline = GuidelineMapping.readGuidelineMetadataFromTSV(guidelineMetadata);
				guidelines.add(guideline);

				List<String> guidelineRule = guidelineInfo.guidelineRuleTxt;
				List<String> guidelineToChecks = guidelineInfo.rulesToChecksTsv;

				// Read the rules for the guideline and add them to the global collection
				GuidelineMapping.readRulesFromTSV(guidelineRule, guideline.readableName(), rulesByRuleIdAndGuideline,
						rulesByGuidelineAndDescription);
				// Must run after readRulesFromTSV, because the mapping resolves rule IDs against
				// the rules read so far. Other guidelines may use the same rule IDs, so the rules
				// are looked up in this guideline only.
				ListMap<String, RulesetInfo> newRulesByCheckId = readCheckRulesMappingFromTSV(guidelineToChecks,
						guideline.readableName());
				this.rulesByCheckId.addAll(newRulesByCheckId);
				for (ELanguage language : guideline.supportedLanguages()) {
					// Each language gets its own copy: addRules may store the map directly and
					// later append to it, so a shared instance would leak one language's entries
					// into the others.
					addRules(language, new ListMap<>(newRulesByCheckId));
				}
			}
		} catch (IOException exception) {
			LOGGER.error("Error loading guideline mappings", exception);
		}
	}

	/** If the given first line contains the header content, it removes this first line from the list.*/
	private static void removeHeader(List<String> lines, String headerSubstring) {
		// Only removed when the first line contains the substring, so a custom file without a
		// header keeps its first line as data.
		if (!lines.isEmpty() && lines.getFirst().contains(headerSubstring)) {
			lines.removeFirst();
		}
	}

	private ListMap<String, GuidelineInfo> loadCustomGuidelines() {
		if (guidelineDirectory == null) {
			return new ListMap<>();
		}
		if (!guidelineDirectory.isDirectory()) {
			LOGGER.error("Guideline directory is not a directory: {}", guidelineDirectory);
			return new ListMap<>();
		}

		ListMap<String, GuidelineInfo> byGuideline = new ListMap<>();
		// Only subdirectories count as guidelines; listFiles yields null if the directory cannot
		// be read.
		File[] guidelines = guidelineDirectory.listFiles(File::isDirectory);
		if (guidelines == null) {
			return byGuideline;
		}
		for (File guidelineFolder : guidelines) {
			try {
				List<String> guidelineTxt = getSpecificFilesAsResources(guidelineFolder, GUIDELINE_METADATA_FILE);
				List<String> guidelineRules = getSpecificFilesAsResources(guidelineFolder, GUIDELINE_RULES_TSV);
				List<String> guidelineRulesToChecksTsv = getSpecificFilesAsResources(guidelineFolder,
						GUIDELINE_RULES_TO_CHECKS_TSV);

				// Custom files keep empty lines; blank lines are skipped later in readRulesFromTSV and
				// readCheckRulesMappingFromTSV.
				removeHeader(guidelineRules, "ID in Guidelines");
				removeHeader(guidelineRulesToChecksTsv, "Guideline Rule ID");

				GuidelineInfo guidelineInfo = new GuidelineInfo(guidelineFolder.getName(), guidelineTxt,
						guidelineRules, guidelineRulesToChecksTsv);
				// Keyed by the folder name; a folder missing any of the three files fails in
				// readLinesUTF8 and is skipped with an error log.
				byGuideline.add(guidelineFolder.getName(), guidelineInfo);
			} catch (IOException e) {
				LOGGER.error("Error loading custom guideline from directory {}", guidelineFolder.getAbsolutePath(), e);
			}
		}
		return byGuideline;
	}

	private static List<String> getSpecificFilesAsResources(File directory, String filename) throws IOException {
		Path path = Path.of(directory.getAbsolutePath(), filename);
		List<String> lines = FileSystemUtils.readLinesUTF8(path);
		return lines;
	}

	private static ListMap<String, GuidelineInfo> getResourceByGuideline(Class<?> clazz) {

		List<Resource> resources = ResourceUtils.listResourcesRecursively(clazz, "/META-INF/guidelines/");

		ListMap<String, Resource> resourcesByGuideline = new ListMap<>();
		for (Resource res : resources) {
			// The third path element is the guideline directory, e.g.
			// "/META-INF/guidelines/foo/guideline.txt" gives "foo".
			String id = Paths.get(res.getPath()).getName(2).toString();
			resourcesByGuideline.add(id, res);
		}

		ListMap<String, GuidelineInfo> guidelineInfos = new ListMap<>();
		for (String guidelineId : resourcesByGuideline.getKeys()) {
			List<Resource> res = resourcesByGuideline.getCollectionOrEmpty(guidelineId);
			// Every resource guideline directory must contain all three files; if one is absent,
			// get returns null and getFirst fails.
			Map<String, List<Resource>> guidelineFilesByName = res.stream().collect(
					Collectors.groupingBy(Resource::getName));

			List<String> guidelineMetadata = getLinesFromResource(guidelineFilesByName.get(GUIDELINE_METADATA_FILE)
					.getFirst(), false);
			List<String> guidelineRules = getLinesFromResource(guidelineFilesByName.get(GUIDELINE_RULES_TSV).
					getFirst(), true); // Ignore the header of the file
			List<String> guidelineRulesToChecksTsv = getLinesFromResource(
					guidelineFilesByName.get(GUIDELINE_RULES_TO_CHECKS_TSV).getFirst(), true); // Ignore the header

			GuidelineInfo guidelineInfo = new GuidelineInfo(guidelineId, guidelineMetadata, guidelineRules,
					guidelineRulesToChecksTsv);
			guidelineInfos.add(guidelineId, guidelineInfo);
		}
		return guidelineInfos;
	}

	/** Adds new entries to the rules of the given language. */
	private void addRules(ELanguage language, ListMap<String, RulesetInfo> newEntries) {
		if (this.rulesByCheckIdByLanguage.containsKey(language)) {
			ListMap<String, RulesetInfo> existingEntries = this.rulesByCheckIdByLanguage.get(language);
			// The first map stored for a language is the caller's copy, so later entries can be
			// appended to it in place.
			existingEntries.addAll(newEntries);
			this.rulesByCheckIdByLanguage.put(language, existingEntries);
		} else {
			this.rulesByCheckIdByLanguage.put(language, newEntries);
		}
	}

	/**
	 * Creates the singleton {@link GuidelineMapping} instance that uses guideline files from the given class' resource
	 * folder as well as the given configuration directory.
	 */
	@TestOnly
	public static void createTestInstance(Class<?> clazz, File configDirectory) {
		// Replaces any existing singleton, including one built by getInstance.
		instance = new GuidelineMapping(clazz, configDirectory);
	}

	/** Singleton factory method. */
	public static GuidelineMapping getInstance() {
		if (instance == null) {
			// Without a custom guideline folder in the configuration, only the built-in resources
			// are loaded.
			File guidelineDirectory = MelnevoInstallationUtils.locateConfigFile(CUSTOM_GUIDELINE_FOLDER)
					.orElse(null);
			instance = new GuidelineMapping(GuidelineMapping.class, guidelineDirectory);
		}
		return instance;
	}

	/** @return rules by check ID for all languages */
	public ListMap<String, RulesetInfo> getRulesByCheckId() {
		// Returns the internal map itself, so changes by callers affect every later lookup.
		return rulesByCheckId;
	}

	/** @return rules by check-id for the given languages. */
	public ListMap<String, RulesetInfo> getRulesByCheckId(Set<ELanguage> languages) {
		// A rule mapped under several requested languages appears once per language in the result.
		ListMap<String, RulesetInfo> result = new ListMap<>();
		for (ELanguage language : languages) {
			ListMap<String, RulesetInfo> entries = this.rulesByCheckIdByLanguage.get(language);
			if (entries != null) {
				result.addAll(entries);
			}
		}
		return result;
	}

	/**
	 * Returns a mapping from guideline names to the full descriptions of the rules that are mapped to the check with
	 * the given check id for the given programming languages.
	 */
	public SetMap<String, String> getRulesByGuidelineName(String checkId, Set<ELanguage> languages) {
		// The set per guideline collapses those per-language duplicates.
		SetMap<String, String> rulesByGuidelineId = new SetMap<>();
		List<RulesetInfo> rules = getRulesByCheckId(languages).getCollectionOrEmpty(checkId);
		for (RulesetInfo rule : rules) {
			rulesByGuidelineId.add(rule.rulesetName, rule.getFullDescription());
		}

		return rulesByGuidelineId;
	}

	/**
	 * Counts for each guideline rule (by rule ID) how many of the given checks are mapped to it for the given
	 * languages. A check mapped to a rule through several languages counts once.
	 */
	public CounterSet<String> countChecksPerRule(List<String> checkIds, Set<ELanguage> languages) {
		ListMap<String, RulesetInfo> rulesByCheckIdForLanguages = getRulesByCheckId(languages);
		CounterSet<String> checksPerRule = new CounterSet<>();
		for (String checkId : new HashSet<>(checkIds)) {
			Set<String> ruleIds = new HashSet<>();
			for (RulesetInfo rule : rulesByCheckIdForLanguages.getCollectionOrEmpty(checkId)) {
				ruleIds.add(rule.ruleId);
			}
			checksPerRule.incAll(ruleIds);
		}
		return checksPerRule;
	}

	/** @return the list of supported guidelines */
	public List<Guideline> getGuidelines() {
		return guidelines;
	}

	/**
	 * Reads a guideline from the lines of a metadata file in the format described in the class doc.
	 *
	 * @param lines the lines of the metadata file
	 * @return the guideline
	 */
	private static Guideline readGuidelineMetadataFromTSV(List<String> lines) throws IOException {
		// read the data from the file
		Map<String, String> metadata = new HashMap<>();
		for (String line : lines) {
			// Splitting at the first colon lets values such as URLs keep their own colons.
			Pair<String, String> keyAndValue = StringUtils.splitAtFirst(line, ':');
			metadata.put(keyAndValue.getFirst().trim(), keyAndValue.getSecond().trim());
		}
		String readableName = metadata.get("Readable Name");
		// The comma-separated names are matched against ELanguage constants; only those languages
		// receive this guideline's check mappings.
		List<String> languagesAsText = StringUtils.splitToList(metadata.get("Language"), ",");
		String author = metadata.get("Author/Organization");
		String releaseDate = metadata.get("Release Date");
		String description = metadata.get("Description");
		String infoUrl = metadata.get("Further Info URL");

		EnumSet<ELanguage> languages = EnumUtils.valuesOf(ELanguage.class, languagesAsText);
		return new Guideline(readableName, languages, author, releaseDate, description, infoUrl);
	}

	/**
	 * Reads the rules for a guideline from tab-separated lines of rule ID, rule name and an optional rule category.
	 */
	private static void readRulesFromTSV(List<String> guidelineRules, String guidelineName,
										 TwoDimHashMap<String, String, RulesetInfo> rulesByRuleIdAndGuideline,
										 TwoDimHashMap<String, String, RulesetInfo> rulesByGuidelineAndDescription
	) throws IOException {
		// read the data from the file, line by line
		for (String line : guidelineRules) {
			// Needed for custom files, which unlike resources keep their empty lines.
			if (line.isBlank()) {
				continue;
			}
			// Each line needs at least rule ID and name. Trailing empty fields are dropped by
			// split, so "R1\tName\t" yields a null category.
			String[] splittedLine = line.split("\t");
			String ruleId = splittedLine[0];
			String ruleName = splittedLine[1];
			// Rule category is optional:
			String ruleCategory = null;
			if (splittedLine.length >= 3) {
				ruleCategory = splittedLine[2];
			}

			RulesetInfo rule = new RulesetInfo(ruleId, ruleName, guidelineName, ruleCategory);
			// Keyed by rule ID and guideline, so the check mapping finds a rule ID within its own
			// guideline.
			rulesByRuleIdAndGuideline.putValue(rule.ruleId, rule.rulesetName, rule);
			// A later rule with the same guideline and full description replaces the earlier one.
			rulesByGuidelineAndDescription.putValue(rule.rulesetName, rule.getFullDescription(), rule);
		}
	}

	/**
	 * Reads a map from check ID to the already known rules of the guideline with the given rule IDs, which forms a
	 * many-to-many map. Lines with unknown rule IDs are skipped.
	 */
	private ListMap<String, RulesetInfo> readCheckRulesMappingFromTSV(List<String> checkRulesMappings,
			String guidelineName) throws IOException {
		ListMap<String, RulesetInfo> rulesByCheckId = new ListMap<>();
		// read the data from the file, line by line
		for (String line : checkRulesMappings) {
			// Needed for custom files, which unlike resources keep their empty lines.
			if (line.isBlank()) {
				continue;
			}
			String[] splittedLine = line.split("\t");
			// Column 0 holds the check ID, column 1 the rule ID; each line needs both.
			String ruleId = splittedLine[1].trim();
			String checkId = splittedLine[0].trim();

			RulesetInfo rule = rulesByRuleIdAndGuideline.getValue(ruleId, guidelineName);
			if (rule == null) {
				continue;
			}
			rulesByCheckId.add(checkId, rule);
		}
		return rulesByCheckId;
	}

	private static List<String> getLinesFromResource(Resource resource, boolean removeHeader) {
		List<String> lines = resource.getLines();
		// Empty lines go first so a leading blank line is not taken as the header; the header
		// removal then needs at least one non-empty line.
		lines.removeIf(String::isEmpty);
		if (removeHeader) {
			lines.removeFirst();
		}
		return lines;
	}

	/**
	 * Returns the rules for a guideline.
	 *
	 * @param guideline the name of the guideline, for which the rules are needed
	 * @return the rules for the guideline
	 */
	public Collection<RulesetInfo> getRuleNames(String guideline) {
		return rulesByGuidelineAndDescription.getValuesByFirstKey(guideline);
	}

	/** @return the rule object for the {@code guidelineName}. */
	public Optional<RulesetInfo> getRule(String guidelineName, String ruleDescription) {
		// Empty when the guideline has no rule with exactly that full description.
		return Optional.ofNullable(rulesByGuidelineAndDescription.getValue(guidelineName, ruleDescription));
	}

}
