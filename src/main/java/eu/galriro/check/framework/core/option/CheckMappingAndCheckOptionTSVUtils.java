package eu.galriro.check.framework.core.option;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class is responsible for reading and writing TSV files that contain check mappings and check options
 */
public class CheckMappingAndCheckOptionTSVUtils {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marks a feature toggle in the enablement column: the part after the last '?' names the
	 * toggle, the part before it is the enablement used when the toggle is on.
	 */
	private static final char ENABLEMENT_FEATURE_TOGGLE_SEPARATOR = '?';
	/**
	 * Marks auto support in the enablement column: "X!AUTO" means enablement X with auto allowed;
	 * only the text before the last '!' is parsed as enablement.
	 */
	private static final char ENABLEMENT_AUTO_SEPARATOR = '!';

	/*
	 * BEGIN - OPTION READING/WRITING
	 */

	/**
	 * Writes the given check options, sorted by their full qualified ID, to the given TSV file.
	 */
	public static void writeCheckOptionsToFile(Path file, Collection<ToolCheckOption> options) throws IOException {
		writeCheckOptionsToFile(file.toFile(), options);
	}

	/**
	 * Writes the given check options, sorted by their full qualified ID, to the given TSV file.
	 */
	public static void writeCheckOptionsToFile(File file, Collection<ToolCheckOption> options) throws IOException {
		List<String> sortedTSTEntries = new ArrayList<>();
		sortedTSTEntries.add(ToolCheckOption.TSV_FILE_HEADER);
		sortedTSTEntries.addAll(
				options.stream().sorted(ToolCheckOption::compareTo).map(CheckMappingAndCheckOptionTSVUtils::buildCheckOptionTSVEntry)
						.toList());
		FileSystemUtils.writeLines(file, sortedTSTEntries, StandardCharsets.UTF_8);
	}

	private static String buildCheckOptionTSVEntry(ToolCheckOption option) {
		// A null default becomes an empty last column; this reads back as null, because the
		// trailing empty field is dropped.
		String defaultValue = "";
		if (option.getDefaultValue() != null) {
			defaultValue = option.getDefaultValue();
		}
		return option.checkId + '\t' + option.optionId + '\t' + option.getReadableName() + '\t' + option.getDescription() + '\t'
				+ option.type + '\t' + defaultValue;
	}

	/**
	 * Reads all Check options from the given TSV resource.
	 */
	public static Set<ToolCheckOption> readCheckOptionsFromTsv(Resource resource) {
		Set<ToolCheckOption> checkOptions = new TreeSet<>();

		List<String> lines = resource.getLines();
		// An empty resource yields an empty set; otherwise the first line has to match the header
		// exactly.
		CCSMAssert.isTrue(lines.isEmpty() || lines.get(0).equals(ToolCheckOption.TSV_FILE_HEADER),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// Mutates the list returned by getLines, which must therefore be modifiable.
			lines.remove(0);
		}
		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}

			ToolCheckOption toolCheckOption = buildCheckOptionFromLine(resource, line);
			// The TreeSet orders by fully qualified ID, so two lines with the same check and
			// option ID keep only the first.
			checkOptions.add(toolCheckOption);

		}
		return checkOptions;
	}

	/**
	 * Same as {@link #readCheckOptionsFromTsv(Resource)} but indexes the result by check ID.
	 */
	public static @NonNull Multimap<String, ToolCheckOption> readCheckOptionsFromTsvByFullID(Resource resource)
			throws IllegalArgumentException {
		Set<ToolCheckOption> options = readCheckOptionsFromTsv(resource);
		// Keys by plain check ID, so one check can map to many options.
		return Multimaps.index(options, o -> o.checkId);
	}

	private static @NonNull ToolCheckOption buildCheckOptionFromLine(Resource resource, String line) throws IllegalArgumentException {
		// String.split drops trailing empty strings, so a line with an empty default value and a
		// trailing tab has 5 parts and gets a null default.
		String[] parts = line.split("\t");
		CCSMAssert.isTrue(parts.length == 5 || parts.length == 6,
				() -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in " + resource.getPath()
						+ " is not formatted correctly.\n" + "It must have 5 or 6 elements separated by tabs: "
						+ ToolCheckOption.TSV_FILE_HEADER + '\n' + "Default Value can be empty.");
		String checkId = parts[0].trim();
		CCSMAssert.isNotEmpty(checkId, "Check ID must not be empty");
		String optionId = parts[1].trim();
		CCSMAssert.isNotEmpty(optionId, "Option ID must not be empty");
		String readableName = parts[2].trim();
		String description = parts[3].trim();
		EToolCheckOptionType type = EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class, parts[4].trim());
		CCSMAssert.isNotNull(type, resource.getPath() + " contains an unsupported option type " + parts[4].trim() + ".");
		// Null here is different from the empty string; the writer turns both into an empty
		// column.
		String defaultValue = null;
		if (parts.length == 6) {
			defaultValue = parts[5].trim();
		}
		return new ToolCheckOption(checkId, optionId, readableName, description, type, defaultValue);
	}

	/*
	 * END - OPTION READING/WRITING
	 */

	/*
	 * BEGIN - MAPPING READING/WRITING
	 */

	/**
	 * Writes the given check mappings, sorted by check ID, to the given file.
	 */
	public static void writeCheckMappingsToFile(Path file, Collection<CheckMapping> mappings) throws IOException {
		writeCheckMappingsToFile(file.toFile(), mappings);
	}

	/**
	 * Writes the given check mappings, sorted by check ID, to the given file.
	 */
	public static void writeCheckMappingsToFile(File file, Collection<CheckMapping> mappings) throws IOException {
		List<String> sortedTSVEntries = new ArrayList<>();
		sortedTSVEntries.add("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL");
		Comparator<CheckMapping> mappingComparator = Comparator.comparing(c -> c.checkId);
		sortedTSVEntries.addAll(
				mappings.stream().sorted(mappingComparator).map(CheckMappingAndCheckOptionTSVUtils::buildCheckMappingTSVEntry)
						.toList());
		FileSystemUtils.writeLines(file, sortedTSVEntries, StandardCharsets.UTF_8);
	}

	private static String buildCheckMappingTSVEntry(CheckMapping mapping) {
		// A null enablement is written as IGNORED, which the parser reads back as null, so the
		// value survives a round trip.
		String defaultEnablement = "IGNORED";
		if (mapping.defaultEnablement != null) {
			defaultEnablement = String.valueOf(mapping.defaultEnablement);
		}
		// Null comments or URL would be written as the text "null"; a tab inside any field would
		// shift the columns when the file is read back.
		return mapping.checkId + '\t' + mapping.getReadableCheckName() + '\t' + mapping.category + '\t' + mapping.group + '\t'
				+ defaultEnablement + '\t' + mapping.comments + '\t' + mapping.upstreamURL;
	}

	/**
	 * Reads all Check mappings from the given TSV resource.
	 * 
	 * 
	 * @return map from check ID to the respective mapping.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), false, false);
	}

	/**
	 * Reads all Check mappings from the given TSV resource.
	 * 
	 * 
	 * @return map from check ID to the respective mapping.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource, boolean includeComments,
			boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), includeComments, includeUpstreamUrl);
	}

	/**
	 * Reads all Check mappings from the given TSV file.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(File file) throws IOException {
		return readCheckMappingsFromTsv(file, false, false);
	}

	/**
	 * Reads all Check mappings from the given TSV file.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(File file, boolean includeComments, boolean includeUpstreamUrl)
			throws IOException {
		return readCheckMappingsFromTsv(file.getPath(), FileSystemUtils.readLinesUTF8(file), includeComments, includeUpstreamUrl);
	}

	/**
	 * Reads all check mappings from the given TSV resource without validating them against the quality model, i.e.
	 * the same group may be mapped to different categories.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsvWithoutQualityModel(Resource resource) {
		return readCheckMappingsFromTsvWithoutQualityModel(resource, false, false);
	}

	/**
	 * Same as {@link #readCheckMappingsFromTsvWithoutQualityModel(Resource)}, optionally with comments and upstream
	 * URLs.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsvWithoutQualityModel(Resource resource,
			boolean includeComments, boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(resource.getPath(), resource.getLines(), includeComments, includeUpstreamUrl,
				false);
	}

	/*
	 * Reads mappings from a list of lines in a TSV table.
	 */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(String path, List<String> lines, boolean includeComments,
			boolean includeUpstreamUrl) {
		return readCheckMappingsFromTsv(path, lines, includeComments, includeUpstreamUrl, true);
	}

	/**
	 * Reads mappings from a list of lines in a TSV table, validating the group to category assignment if
	 * validateQualityModel is set.
	 */
	private static Map<String, CheckMapping> readCheckMappingsFromTsv(String path, List<String> lines,
			boolean includeComments, boolean includeUpstreamUrl, boolean validateQualityModel) {
		Map<String, CheckMapping> configuredChecks = new HashMap<>();
		Map<String, String> groupToCategory = new HashMap<>();

		// Accepts both the 5-column and the 7-column header, because the writer always emits the
		// 7-column form.
		CCSMAssert.isTrue(
				lines.isEmpty() || lines.get(0).equals("ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement")
						|| lines.get(0).equals(
								"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL"),
				"TSV file header of check mappings file is not as expected");
		if (!lines.isEmpty()) {
			// Drops the header from the caller's list; the list must be mutable, and the caller's
			// copy loses its first line.
			lines.remove(0);
		}
		for (String line : lines) {
			if (line.trim().isEmpty()) {
				continue;
			}

			CheckMapping checkMapping = buildCheckMappingFromLine(path, line, includeComments, includeUpstreamUrl);
			// A duplicate check ID silently replaces the earlier line; no error is raised.
			configuredChecks.put(checkMapping.checkId, checkMapping);
			// Validation has to run before the put, otherwise the group would already map to the
			// new category and a conflict would never be found.
			if (validateQualityModel) {
				validateGroupToCategoryMapping(checkMapping.group, checkMapping.category, groupToCategory);
			}
			groupToCategory.put(checkMapping.group, checkMapping.category);
		}
		return configuredChecks;
	}

	/**
	 * Create and return a new {@linkplain CheckMapping} for the given line from the mapping file.
	 */
	private static @NonNull CheckMapping buildCheckMappingFromLine(String path, String line, boolean includeComments,
			boolean includeUpstreamUrl) {
		String[] parts = line.split("\t");
		// Seven columns are the most allowed; six columns, meaning comments without a URL, are
		// also accepted even though the message names only 5 or 7.
		CCSMAssert.isTrue(parts.length >= 5 && parts.length <= 7,
				() -> "Line starting with \"" + Arrays.stream(parts).findFirst().orElse("") + "\" in " + path
						+ " is not formatted correctly.\n" + "It must have 5 or 7 elements separated by tabs: "
						+ "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement" + '\n'
						+ "Readable name can be empty if the Id in tool is readable.");
		String checkId = parts[0].trim();
		String readableName = parts[1].trim();
		// An empty readable name falls back to the check ID, so writing the mapping back out
		// always produces a non-empty name.
		if (StringUtils.isEmpty(readableName)) {
			readableName = checkId;
		}
		String category = parts[2].trim();
		String group = parts[3].trim();
		EFindingEnablement enablement = parseEnablement(parts[4].trim());
		boolean autoSupport = parseAutoSupportFromEnablement(parts[4].trim());
		String comment = "";
		String upstreamURL = "";
		// Comment and URL columns are read only when asked for, so the default readers drop them
		// and the resulting mappings hold empty strings.
		if (includeComments && parts.length >= 6) {
			comment = parts[5].trim();
		}
		if (includeUpstreamUrl && parts.length == 7) {
			upstreamURL = parts[6].trim();
		}

		return new CheckMapping(checkId, readableName, category, group, enablement, comment, upstreamURL, autoSupport);
	}

	private static @Nullable EFindingEnablement parseEnablement(String enablementString) {
		// The toggle suffix is stripped first, so "X!AUTO?toggle" yields X when the toggle is on;
		// a disabled toggle yields null, the same as IGNORED.
		if (enablementString.indexOf(ENABLEMENT_FEATURE_TOGGLE_SEPARATOR) != -1) {
			Pair<String, String> enablementFeatureToggle = StringUtils.splitAtLast(enablementString,
					ENABLEMENT_FEATURE_TOGGLE_SEPARATOR);

			String toggleId = enablementFeatureToggle.getSecond();
			// Unknown toggle IDs fall back to a boolean system property, so a toggle that is
			// neither configured nor set as a property counts as disabled.
			boolean featureEnabled = EFeatureToggle.findById(toggleId).map(EFeatureToggle::isEnabled)
					// Also allow to activate arbitrary toggles (also non-preconfigured ones) via system properties
					.orElseGet(() -> Boolean.getBoolean(toggleId));
			if (!featureEnabled) {
				return null;
			}

			enablementString = enablementFeatureToggle.getFirst();
		}

		// Without '!' the whole string is taken as the enablement.
		enablementString = StringUtils.splitAtLast(enablementString, ENABLEMENT_AUTO_SEPARATOR).getFirst();
		if ("IGNORED".equals(enablementString)) {
			return null;
		}

		// Any text that is neither IGNORED nor an EFindingEnablement name goes to
		// EnumUtils.valueOf unchanged, so the result depends on that lookup.
		return EnumUtils.valueOf(EFindingEnablement.class, enablementString);
	}

	private static boolean parseAutoSupportFromEnablement(String enablementString) {
		// Without '?' the whole string is kept.
		enablementString = StringUtils.splitAtLast(enablementString, ENABLEMENT_FEATURE_TOGGLE_SEPARATOR).getFirst();
		if (enablementString.indexOf(ENABLEMENT_AUTO_SEPARATOR) != -1) {
			Pair<String, String> enablementAutoSupport = StringUtils.splitAtLast(enablementString, ENABLEMENT_AUTO_SEPARATOR);
			// Only the exact suffix "AUTO" enables auto support; the toggle suffix is stripped
			// first, so "X!AUTO?toggle" gives "AUTO" and returns true.
			return EFindingEnablement.AUTO.name().equals(enablementAutoSupport.getSecond());
		}

		return false;
	}

	/**
	 * Asserts that the group is not already assigned to a different category.
	 */
	public static void validateGroupToCategoryMapping(String group, String category, Map<String, String> groupToCategory) {
		CCSMAssert.isTrue(!groupToCategory.containsKey(group) || groupToCategory.get(group).equals(category),
				"Contradicting group to category assignment for group " + group + ": " + category + " vs. "
						+ groupToCategory.get(group));
	}

	/*
	 * END - MAPPING READING/WRITING
	 */

	/**
	 * Updates the provided oldCheckMappings map by only considering the provided newCheckMappings.
	 */
	public static void updateCheckMapping(Map<String, CheckMapping> oldCheckMappings, Map<String, CheckMapping> newCheckMappings) {
		// Remove checks from mapping that are no longer supported
		Map<String, CheckMapping> deletedChecks = determineRemovedChecks(oldCheckMappings, newCheckMappings);
		// Removals happen first, so the rename and missing-check steps only see IDs present in
		// both maps or only in the new one.
		oldCheckMappings.keySet().removeAll(deletedChecks.keySet());

		// If check name has changed, update it
		Map<String, CheckMapping> renamedChecks = determineRenamedChecks(oldCheckMappings, newCheckMappings);
		// Renaming keeps the old category, group, enablement, comments, URL and auto flag, and
		// replaces only the readable name.
		oldCheckMappings.putAll(renamedChecks);

		// Add missing checks to mapping
		Map<String, CheckMapping> missingCheckMappings = determineUncategorizedChecks(oldCheckMappings, newCheckMappings);
		oldCheckMappings.putAll(missingCheckMappings);
	}

	private static Map<String, CheckMapping> determineUncategorizedChecks(Map<String, CheckMapping> oldCheckMappings,
			Map<String, CheckMapping> newCheckMappings) {
		Map<String, CheckMapping> uncategorizedChecks = new TreeMap<>();
		for (CheckMapping check : newCheckMappings.values()) {
			CheckMapping mapping = oldCheckMappings.get(check.checkId);
			if (mapping == null) {
				CheckMapping newMapping = new CheckMapping(check.checkId, check.getReadableCheckName(), "TODO", "TODO", null);
				uncategorizedChecks.put(check.checkId, newMapping);
			}
		}
		return uncategorizedChecks;
	}

	private static Map<String, CheckMapping> determineRemovedChecks(Map<String, CheckMapping> oldCheckMappings,
			Map<String, CheckMapping> newCheckMappings) {
		Map<String, CheckMapping> removedChecks = new TreeMap<>();
		for (Map.Entry<String, CheckMapping> oldCheckMappingEntry : oldCheckMappings.entrySet()) {
			String checkId = oldCheckMappingEntry.getKey();
			// A new mapping that is present but null also counts as removed.
			if (newCheckMappings.get(checkId) == null) {
				removedChecks.put(checkId, oldCheckMappingEntry.getValue());
				LOGGER.warn("Check {} is no longer supported. Please verify this manually and write a migration.", checkId);
			}
		}
		return removedChecks;
	}

	private static Map<String, CheckMapping> determineRenamedChecks(Map<String, CheckMapping> oldCheckMappings,
			Map<String, CheckMapping> newCheckMappings) {
		Map<String, CheckMapping> renamedChecks = new TreeMap<>();
		for (CheckMapping newCheck : newCheckMappings.values()) {
			if (oldCheckMappings.get(newCheck.checkId) != null) {
				CheckMapping oldMapping = oldCheckMappings.get(newCheck.checkId);
				String newName = newCheck.getReadableCheckName();
				if (!oldMapping.getReadableCheckName().equals(newName)) {
					CheckMapping renamedCheck = new CheckMapping(newCheck.checkId, newName, oldMapping.category, oldMapping.group,
							oldMapping.defaultEnablement, oldMapping.comments, oldMapping.upstreamURL, oldMapping.autoAllowed);
					renamedChecks.put(newCheck.checkId, renamedCheck);
				}
			}
		}
		return renamedChecks;
	}
}
