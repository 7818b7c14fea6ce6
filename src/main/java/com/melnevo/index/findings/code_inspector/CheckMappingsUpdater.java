package com.melnevo.index.findings.code_inspector;

import com.melnevo.index.configuration.tools.CodeInspectorConfiguration;
import com.melnevo.index.findings.IntegratedToolUpdateUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Refreshes the readable names in check-mappings.tsv from the Code Inspector extension check documentation stored in
 * sci_messages*.csv files.
 */
public class CheckMappingsUpdater {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String TOOLS_FOLDER =
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/";
	private static final String CODE_INSPECTOR_MAPPINGS_TSV =
			TOOLS_FOLDER + "code-inspector/check-mappings.tsv";
	private static final Pattern CODE_INSPECTOR_MESSAGE_FILES_PATTERN =
			Pattern.compile(".*/code-inspector/sci_messages.*\\.csv");
	private static final String EXTENDED_CHECK = "EXTENDED_CHECK";
	private static final String EXTENDED_CHECK_BASE = "EXTENDED_CHECK_BASE";
	private static final String EXTENDED_CHECK_SEC = "EXTENDED_CHECK_SEC";
	private static final String EXTENDED_CHECK_VERS = "EXTENDED_CHECK_VERS";
	private static final Set<String> EXTENDED_PROGRAM_CHECK_TEST_NAMES =
			Set.of(EXTENDED_CHECK, EXTENDED_CHECK_SEC, EXTENDED_CHECK_VERS);
	private static final Pattern MESSAGE_PLACEHOLDER_PATTERN = Pattern.compile("&[1-9]");
	private static final Pattern CONSECUTIVE_SPACES_PATTERN = Pattern.compile(" {2,}");

	public static void main(String[] args) throws IOException, URISyntaxException {
		saveCheckMappings(Path.of(CODE_INSPECTOR_MAPPINGS_TSV));
	}

	/**
	 * Reads the Code Inspector extension check messages from {@code sci_messages*.csv} files, combines them with the
	 * readable names in check-mappings.tsv and stores the refreshed mappings as TSV into the given target file.
	 */
	@VisibleForTesting
	static void saveCheckMappings(Path outputCheckMappingsFile) throws IOException, URISyntaxException {
		Resource checkMappingsResource = Resource.of(CodeInspectorConfiguration.class, "code-inspector/check-mappings.tsv");
		Map<String, CheckMapping> existingMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				checkMappingsResource, true, true);

		ReadableNames readableNames = readReadableNamesFromCsvs();
		Map<String, CheckMapping> updatedMappings = refreshReadableNamesAndForceAuto(existingMappings, readableNames);

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(outputCheckMappingsFile, updatedMappings.values());
	}

	/**
	 * Check names and their messages read from the sci_messages*.csv files.
	 *
	 * @param testNameByCheckId check id -> check test name, used as readable name for non-SLIN rules
	 * @param messageTextByCheckId check id -> finding message, used as readable name for SLIN rules
	 */
	private record ReadableNames(Map<String, String> testNameByCheckId, Map<String, String> messageTextByCheckId) {
	}

	/**
	 * Only files under a code-inspector folder whose name starts with sci_messages and ends in
	 * .csv are read, and they are sorted by absolute path so that putIfAbsent below keeps the
	 * entry from the file that sorts first.
	 */
	private static ReadableNames readReadableNamesFromCsvs() throws IOException, URISyntaxException {
		List<Resource> rulesResources = ResourceUtils.listResources(CodeInspectorConfiguration.class, "code-inspector")
				.stream().filter(resource -> {
					String absolutePath = FileSystemUtils.normalizeSeparators(resource.getAbsolutePath());
					return CODE_INSPECTOR_MESSAGE_FILES_PATTERN.matcher(absolutePath).matches();
				}).sorted(Comparator.comparing(Resource::getAbsolutePath))
				.toList();

		// With no CSV files this only logs, so every mapping keeps its existing readable name
		// apart from the check id suffix strip, and non-ignored mappings are still forced to AUTO.
		if (rulesResources.isEmpty()) {
			LOGGER.error("No sci_messages*.csv files found in {}", TOOLS_FOLDER + "code-inspector");
		}

		Map<String, String> testNameByCheckId = new LinkedHashMap<>();
		Map<String, String> messageTextByCheckId = new LinkedHashMap<>();
		for (Resource ruleResource : rulesResources) {
			String[] lines = StringUtils.splitLines(ruleResource.getContent());
			// skip first line which is just header
			for (int i = 1; i < lines.length; i++) {
				// The split is a plain split on semicolons, so a quoted field that contains a
				// semicolon shifts the later columns; rows with 10 or fewer columns are skipped.
				String[] columns = lines[i].split(";");
				if (columns.length > 10) {
					String ruleId = unquote(columns[9]);
					if (ruleId.isBlank()) {
						continue;
					}
					// Several CSV rule ids can collapse to one profile id, for example every
					// "EXTENDED_CHECK_BASE[X]" and "EXTENDED_CHECK[X]" row, so only the first one
					// seen is kept.
					String newId = newProfileId(ruleId);
					if (isSlinId(newId)) {
						// SLIN findings use the message text as readable name.
						messageTextByCheckId.putIfAbsent(newId, unquote(columns[10]));
					} else {
						// All other checks use the check test name.
						testNameByCheckId.putIfAbsent(newId, unquote(columns[1]));
					}
				}
			}
		}
		return new ReadableNames(testNameByCheckId, messageTextByCheckId);
	}

	/**
	 * Updates the readable name of all non-ignored mappings with names refreshed from the sci_messages*.csv files and
	 * sets their enablement to {@link EFindingEnablement#AUTO}.
	 */
	private static Map<String, CheckMapping> refreshReadableNamesAndForceAuto(Map<String, CheckMapping> existingMappings,
			ReadableNames readableNames) {
		// The TreeMap orders the written TSV by check id, whatever order the input file had.
		Map<String, CheckMapping> updatedMappings = new TreeMap<>();
		for (CheckMapping mapping : existingMappings.values()) {
			// Ignored mappings keep both their name and their enablement; every other mapping is
			// set to AUTO, even when no new name is found.
			if (mapping.isIgnored()) {
				// Ignored checks are kept unchanged.
				updatedMappings.put(mapping.checkId, mapping);
				continue;
			}
			String readableName = readableNameFor(mapping, readableNames);
			CheckMapping updatedMapping =
					new CheckMapping(
							mapping.checkId, readableName, mapping.category, mapping.group, EFindingEnablement.AUTO,
							mapping.comments, mapping.upstreamURL, mapping.autoAllowed
					);
			updatedMappings.put(mapping.checkId, updatedMapping);
		}
		return updatedMappings;
	}

	private static String readableNameFor(CheckMapping mapping, ReadableNames readableNames) {
		String checkId = mapping.checkId;

		// SLIN checks use the message text, all other Code Inspector extension checks use the documented check name.
		String rawName;
		if (isSlinId(checkId)) {
			rawName = readableNames.messageTextByCheckId().get(checkId);
		} else {
			rawName = readableNames.testNameByCheckId().get(checkId);
		}
		// A null or empty CSV value counts as missing, so the current name is kept and only a
		// trailing " (checkId)" is removed from it.
		if (StringUtils.isEmpty(rawName)) {
			// do not overwrite existing readable name if we cannot find the docs for it
			return stripRedundantCheckIdSuffix(mapping.getReadableCheckName(), checkId);
		}

		// The CVA marker is added before normalisation, so it is escaped for Markdown together
		// with the rest of the name.
		if (CodeInspectorConfiguration.KNOWN_CVA_FINDING_IDS.contains(checkId)) {
			rawName += " (CVA)";
		}

		// A placeholder is an ampersand followed by one digit from 1 to 9, so "Use &1 in &2"
		// becomes "Use ... in ...".
		String readableName = MESSAGE_PLACEHOLDER_PATTERN.matcher(rawName).replaceAll("...");
		readableName = CONSECUTIVE_SPACES_PATTERN.matcher(readableName).replaceAll(" ").strip();
		return IntegratedToolUpdateUtils.makeMarkdownUnambiguous(readableName);
	}

	/**
	 * Removes a redundant trailing check id from an existing readable name if no better name was found in the CSVs.
	 */
	private static String stripRedundantCheckIdSuffix(String readableName, String checkId) {
		// The suffix is escaped for Markdown the same way the name was, so that it matches names
		// written by readableNameFor.
		return StringUtils.stripSuffix(readableName,
				" " + IntegratedToolUpdateUtils.makeMarkdownUnambiguous("(" + checkId + ")"));
	}

	/**
	 * Returns the profile-based check id for a CSV rule id, e.g. "EXTENDED_CHECK_BASE[HRT1.3]" becomes
	 * "EXTENDED_CHECK[HRT1.3]". Bracketed ids of other tests are reduced to the test name.
	 */
	@VisibleForTesting
	static String newProfileId(String checkId) {
		// An id with no bracket is returned unchanged.
		int openBracket = checkId.indexOf('[');
		if (openBracket == -1) {
			return checkId;
		}

		String test = checkId.substring(0, openBracket);
		// For any test name other than the extended-check ones, "T[code]" becomes just "T".
		if (!test.equals(EXTENDED_CHECK_BASE) && !EXTENDED_PROGRAM_CHECK_TEST_NAMES.contains(test)) {
			return test;
		}

		// This needs a ']' after the '['; without one, indexOf returns -1 and substring throws.
		String code = checkId.substring(openBracket + 1, checkId.indexOf(']', openBracket));
		return canonicalExtendedProgramCheckName(test) + "[" + code + "]";
	}

	private static String canonicalExtendedProgramCheckName(String test) {
		if (test.equals(EXTENDED_CHECK_BASE)) {
			return EXTENDED_CHECK;
		}
		return test;
	}

	private static boolean isSlinId(String checkId) {
		// EXTENDED_CHECK_BASE is not in the set, so a SLIN id is recognised only after
		// newProfileId has renamed it to EXTENDED_CHECK.
		return EXTENDED_PROGRAM_CHECK_TEST_NAMES.stream().anyMatch(name -> checkId.startsWith(name + "["));
	}

	/**
	 * Removes one surrounding double quote at each end and turns doubled quotes into single ones,
	 * for example "\"a \"\"b\"\"\"" becomes a "b".
	 */
	private static String unquote(String s) {
		return StringUtils.stripSuffix(StringUtils.stripPrefix(s, "\""), "\"").replace("\"\"", "\"");
	}
}
