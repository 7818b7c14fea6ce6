package com.melnevo.index.findings.clangtidy;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class, which depending on the clang-tidy version updates the check-mappings.tsv file, the check-options.tsv
 * file and the version.txt file.
 */
public class ClangTidyUpdater {

	/**
	 * The path is relative to the repository root, so main only writes to the right files when
	 * started from there.
	 */
	private static final String CLASS_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main" +
			"/resources/com/melnevo/index/configuration/tools/clang-tidy/";

	private static final File EXPECTED_VERSION =
			new File(CLASS_RESOURCE_DIRECTORY + "version.txt");

	private static final File CHECK_OPTIONS_TSV =
			new File(CLASS_RESOURCE_DIRECTORY + "check-options.tsv");

	private static final File CHECK_MAPPINGS_TSV =
			new File(CLASS_RESOURCE_DIRECTORY + "check-mappings.tsv");

	/* Stores which clang-tidy check options were already found in the clang-tidy config dump.
	This field guarantees that options from the .rst descriptions are not added to check-options.tsv a second time.*/
	private static final Set<String> FOUND_CHECK_OPTION_IDS = new HashSet<>();

	/** Regenerates the check options, version and check mappings files. */
	public static void main(String... args)
			throws SolmeRioException, IOException, URISyntaxException {
		FileSystemUtils.writeLines(CHECK_OPTIONS_TSV,
				generateCheckOptionsTSV());
		FileSystemUtils.writeFileUTF8(EXPECTED_VERSION, generateExpectedVersion());
		// The mappings are written last and built from the bundled resource, not from the file
		// just written.
		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV, generateCheckMappings());
	}

	/**
	 * Load existing checks to copy their manually written description field for already described checks.
	 * 
	 * @return map of checkID to {@link CheckMapping}
	 */
	private static Map<String, CheckMapping> getExistingChecksByCheckId() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class,
				"clang-tidy/check-mappings.tsv");
		return new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true));
	}

	/**
	 * Grep the list of options from the clang-tidy config and descriptions for the check-options.tsv.
	 * 
	 * @return TSV content representing the check options sorted alphabetically.
	 */
	@VisibleForTesting
	public static List<String> generateCheckOptionsTSV() {
		List<String> checkOptions = new LinkedList<>();
		checkOptions.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value");
		// Config options are loaded first so their IDs are recorded before the documentation is
		// parsed.
		checkOptions.addAll(loadCheckOptionsFromClangTidyConfig());
		checkOptions.addAll(readCheckOptionsFromDocumentation());
		// Sorting also moves the header, whose text begins with "Check ID", into whatever place
		// the sort gives it; the result is an unmodifiable list.
		checkOptions = checkOptions.stream().sorted().toList();
		return checkOptions;
	}

	/**
	 * Extract the check options form clang-tidy's config section.
	 * 
	 * @return a list of TSV entries, that represent the check options.
	 */
	private static List<String> loadCheckOptionsFromClangTidyConfig() {
		List<String> checkOptions = new LinkedList<>();
		String configDump = ClangTidyRunner.getNonAnalysisCommandLineOutput("--checks=*", "--dump-config")
				.getSecond();

		boolean isInCheckOptionsSection = false;
		for (String line : StringUtils.splitLines(configDump)) {
			line = line.trim();
			// The section runs from "CheckOptions:" to the YAML end marker "..."; lines in between
			// are "name: value" pairs.
			if (line.startsWith("CheckOptions:")) {
				isInCheckOptionsSection = true;
			} else {
				if (line.startsWith("...")) {
					isInCheckOptionsSection = false;
				}
				if (isInCheckOptionsSection) {
					// A line in the section without a colon would make indexOf return -1 and this
					// substring would throw.
					String optionName = line.substring(0, line.indexOf(":"));
					String defaultValue = StringUtils.removeSingleQuotes(line.substring(line.indexOf(":") + 1).trim());
					// The check ID is the option name up to the first dot, for example
					// "readability-foo" from "readability-foo.MaxSize".
					String checkId = StringUtils.getFirstPart(optionName, ".");

					checkOptions.add(buildOptionsTSVEntry(checkId, optionName, defaultValue));
					FOUND_CHECK_OPTION_IDS.add(optionName);
				}
			}
		}
		return checkOptions;
	}

	/**
	 * Parse the clang-tidy .rst descriptions and look for use of options for additional check options, that are not
	 * yet documented.
	 * 
	 * @return a list of TSV entries, that represent the check options.
	 */
	private static List<String> readCheckOptionsFromDocumentation() {
		Map<String, CheckMapping> oldVersionChecksById = ClangTidyUpdater.getExistingChecksByCheckId();

		List<String> checkOptions = new ArrayList<>();

		// Only checks already in the mappings resource are scanned, so options of checks that have
		// just been added are not collected here.
		for (String checkID : oldVersionChecksById.keySet()) {
			Optional<String> description = CheckDescriptionLoader.getCheckDescription(ClangTidyConfiguration.class,
					ClangTidyConfiguration.buildPathToCheckDescriptionFile(checkID));

			if (description.isPresent()) {
				List<String> checkOptionsFromRestructuredText = getCheckOptionsFromRestructuredText(
						description.get());
				checkOptions.addAll(checkOptionsFromRestructuredText);
			}
		}
		return checkOptions;
	}

	/**
	 * Extract the documented use of options in the clang-tidy documentation.
	 * 
	 * @param rstContent .rst content of a clang-tidy check.
	 * @return a list of TSV entries, that represent the check options.
	 */
	private static List<String> getCheckOptionsFromRestructuredText(String rstContent) {
		List<String> checkOptions = new LinkedList<>();

		List<String> rstLines = StringUtils.splitLinesAsList(rstContent);

		//.rst documentation entry for the current document.
		String rstTitlePrefix = ".. title:: clang-tidy - ";
		// Option lines that appear before any title line would get an empty check name.
		String checkName = "";

		for (String line : rstLines) {
			if (line.startsWith(rstTitlePrefix)) {
				checkName = StringUtils.stripPrefix(line, rstTitlePrefix);
				continue;
			}

			Optional<String> tsvEntry = parseCheckOption(line, checkName);
			tsvEntry.ifPresent(checkOptions::add);
		}
		return checkOptions;
	}

	/**
	 * Parse a line from a .rst documentation file. Extract the name of the check option and return the tsv line or
	 * empty, if a tsv line can't be build (e.g. because the option is already handled).
	 * 
	 * @param line the line to parse.
	 * @param checkName the name of the check parent-check that was declared in this document.
	 * @return the tsv line or empty, if a tsv line can't be build.
	 */
	private static Optional<String> parseCheckOption(String line, String checkName) {
		String rstOptionPrefix = ".. option:: ";
		if (!line.startsWith(rstOptionPrefix)) {
			return Optional.empty();
		}
		String simpleOptionName = StringUtils.stripPrefix(line, rstOptionPrefix).trim();
		// Skip options with variables inside, they are only be custom parameters for custom
		// checks.
		if (simpleOptionName.startsWith("<")) {
			return Optional.empty();
		}

		String optionName = checkName + "." + simpleOptionName;

		// If the ID was already added after parsing the clang-tidy config, no need to add it again.
		if (FOUND_CHECK_OPTION_IDS.contains(optionName)) {
			return Optional.empty();
		}

		// Options found only in the documentation have no known default, so that column stays
		// empty.
		return Optional.of(buildOptionsTSVEntry(checkName, optionName, ""));
	}

	/**
	 * Extract the clang-tidy version using 'clang-tidy --version'.
	 * 
	 * @return returns the LLVM version number, that is extracted from first output by clang-tidy.
	 */
	@VisibleForTesting
	public static String generateExpectedVersion() {
		StringBuilder builder = new StringBuilder();
		builder.append("// Generated by " + ClangTidyUpdater.class.getSimpleName() + "\n");

		// get LLVM version
		String versionOutput = ClangTidyRunner
				.determineClangTidyVersion().getSecond();
		for (String line : StringUtils.splitLinesAsList(versionOutput)) {

			// Only the first line containing "LLVM version" is used, keeping the text from that
			// phrase to the end of the line. If none is found, only the header line is returned.
			if (line.contains("LLVM version")) {

				int startVersionString = line.indexOf("LLVM version");

				String versionString = line.substring(startVersionString).trim();

				builder.append(versionString);
				return builder.toString();
			}
		}
		return builder.toString();
	}

	/**
	 * Run Clang-tidy list-checks and compares result with previous checks. Lists them in check mappings file.
	 *
	 * @return a list of {@link CheckMapping}s.
	 */
	@VisibleForTesting
	public static List<CheckMapping> generateCheckMappings() {
		Map<String, CheckMapping> oldVersionChecksById = ClangTidyUpdater.getExistingChecksByCheckId();

		List<CheckMapping> mappings = new ArrayList<>();

		String newVersionChecksUnparsed = ClangTidyRunner
				.getNonAnalysisCommandLineOutput("--checks=*", "--list-checks")
				.getSecond();

		// Remove the header preceding the list of checks.
		newVersionChecksUnparsed = newVersionChecksUnparsed.replace("Enabled checks:", "");

		Set<String> newVersionChecks = new HashSet<>(StringUtils.splitLinesAsList(newVersionChecksUnparsed));

		newVersionChecks = newVersionChecks.stream().map(String::trim).filter(entry -> !entry.isEmpty())
				.collect(Collectors.toSet());

		// Collect known check mapping entries
		for (String check : oldVersionChecksById.keySet()) {
			// Checks that clang-tidy no longer lists are dropped, and existing ones keep their
			// hand-written mapping.
			if (newVersionChecks.contains(check)) {
				mappings.add(oldVersionChecksById.get(check));
			}
		}

		// Collect new unknown checks
		for (String check : newVersionChecks) {
			if (!oldVersionChecksById.containsKey(check)) {
				CheckMapping mapping = new CheckMapping(check, check, "TODO", "TODO", null);
				mappings.add(mapping);
			}
		}
		return mappings;
	}

	/**
	 * Build one line in the tab separated tsv format.
	 * 
	 * @param checkName name of the check, the option is used in.
	 * @param optionName name of the option.
	 * @param defaultValue default value of the option.
	 * @return the TSV line as string.
	 */
	private static String buildOptionsTSVEntry(String checkName, String optionName, String defaultValue) {
		// The option name is also used as the readable name, the description is left empty, and
		// the type is always STRING.
		return checkName + "\t" + optionName + "\t" + optionName + "\t" + "" + "\t"
				+ "STRING" + "\t" + defaultValue;
	}
}
