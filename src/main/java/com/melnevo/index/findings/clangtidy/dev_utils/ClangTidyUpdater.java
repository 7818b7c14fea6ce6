package com.melnevo.index.findings.clangtidy.dev_utils;

import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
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
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The Clang Tidy Updater is a tool to update and synchronize the configuration
 * files
 * ({@value CLASS_RESOURCE_DIRECTORY}) with the newly installed clang-tidy
 * version already being used to build the current MelneVo server. Fully
 * automating this process is not possible, so some manual steps to integrate
 * new clang-tidy checks will always be required.
 */
public class ClangTidyUpdater {

	/**
	 * Resource directory containing all files of the clang-tidy adapter that
	 * define clang-tidy mappings and settings based on the clang-tidy version
	 * currently being used.
	 */
	private static final String CLASS_RESOURCE_DIRECTORY = "server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/clang-tidy/";

	/** Default location of expectedVersion of the ClangTidy used to build the server */
	private static final File EXPECTED_VERSION = new File(CLASS_RESOURCE_DIRECTORY + "version.txt");

	/** Default location of check-options.tsv. */
	private static final File CHECK_OPTIONS_TSV = new File(CLASS_RESOURCE_DIRECTORY + "check-options.tsv");

	/** Default location of check-mappings.tsv. */
	private static final Path CHECK_MAPPINGS_TSV = Path.of(CLASS_RESOURCE_DIRECTORY, "check-mappings.tsv");

	/**
	 * Stores the fully qualified names of all clang-tidy check options that were
	 * already found and processed to prevent storing them multiple times.
	 */
	private static final Set<String> FOUND_CHECK_OPTION_IDS = new HashSet<>();

	/** We write all console output here */
	private static final PrintStream OUT = System.out;

	/**
	 * Main method to start the update process.
	 */
	public static void main(String... arguments) throws SolmeRioException, IOException, URISyntaxException {
		// Options are generated first because the config-dump pass fills the set of already seen
		// option ids, and the documentation pass later skips any option found there; running the
		// passes in the other order would list such options twice.
		List<String> checkOptions = generateCheckOptionsTSV();
		String expectedVersion = generateExpectedVersion();

		// The previous check ids are read before anything is written, so the guideline update
		// compares against the mappings file as it was before this run.
		Set<String> previousCheckIds = getExistingChecksByCheckId().keySet();

		// Only checks reported by the installed clang-tidy survive; existing mappings for checks
		// it no longer lists are dropped.
		ClangTidyCheckMetadataApplier.GeneratedCheckMappings checkMappings = generateCheckMappings();
		ClangTidyGuidelineMappingUpdater.GuidelineMappingUpdate guidelineMappingUpdate = ClangTidyGuidelineMappingUpdater.updateFromCheckMetadata(
				checkMappings.mappings(), previousCheckIds);

		// write files and report conflicts and new files without guideline mapping
		FileSystemUtils.writeLines(CHECK_OPTIONS_TSV.toPath(), checkOptions, StandardCharsets.UTF_8);
		// All results are computed before the first write, so a failure while running clang-tidy
		// leaves every file untouched.
		FileSystemUtils.writeFileUTF8(EXPECTED_VERSION.toPath(), expectedVersion);

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV, checkMappings.mappings());
		ClangTidyGuidelineMappingUpdater.write(guidelineMappingUpdate);
		checkMappings.report().forEach(OUT::println);
		guidelineMappingUpdate.report().forEach(OUT::println);
	}

	/**
	 * Reads the mappings bundled as a class resource rather than the source-tree path written
	 * below; a TreeMap keeps iteration sorted by check id.
	 */
	private static Map<String, CheckMapping> getExistingChecksByCheckId() {
		Resource mappingsFile = Resource.of(ClangTidyConfiguration.class, "clang-tidy/check-mappings.tsv");
		return new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true));
	}

	/**
	 * Generates the check-options.tsv containing all available clang-tidy check
	 * options.
	 */
	@VisibleForTesting
	public static List<String> generateCheckOptionsTSV() {
		Map<String, CheckMapping> checkMappings = getExistingChecksByCheckId();

		List<String> checkOptions = new LinkedList<>();
		checkOptions.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value");
		checkOptions.addAll(loadCheckOptionsFromClangTidyConfig(checkMappings));
		checkOptions.addAll(readCheckOptionsFromDocumentation(checkMappings));
		// Sorting also moves the header line; it stays first only because it compares lower than
		// the entry lines. For example, "Check ID" sorts before "abseil-..." because upper-case
		// letters order before lower-case ones.
		checkOptions = checkOptions.stream().sorted().toList();
		return checkOptions;
	}

	/**
	 * Loads all check options from the CheckOptions section of the clang-tidy
	 * config & converts them to TSV format.
	 */
	private static List<String> loadCheckOptionsFromClangTidyConfig(Map<String, CheckMapping> checkMappings) {
		List<String> checkOptions = new LinkedList<>();
		String configDump = IntegratedToolUtils.getNonAnalysisCommandLineOutput(
				ClangTidyRunner.loadConfiguredClangTidyExe(), new String[]{"--checks=*", "--dump-config"}
		).getSecond();

		// The dump is read as text: option lines are those after "CheckOptions:" and before a line
		// starting with "...".
		boolean isInCheckOptionsSection = false;
		for (String line : StringUtils.splitLines(configDump)) {
			line = line.trim();
			if (line.startsWith("CheckOptions:")) {
				isInCheckOptionsSection = true;
			} else {
				if (line.startsWith("...")) {
					isInCheckOptionsSection = false;
				}

				if (isInCheckOptionsSection) {
					// A line with no colon in the section would make indexOf return -1 and
					// substring throw. For "a-b.Opt: 'x'" the option is "a-b.Opt", the check id is
					// "a-b" and the default is x.
					String optionName = line.substring(0, line.indexOf(":"));
					String defaultValue = StringUtils.removeSingleQuotes(line.substring(line.indexOf(":") + 1).trim());
					String checkId = StringUtils.getFirstPart(optionName, ".");
					String readableCheckName = getReadableCheckName(checkMappings, checkId);
					checkOptions.add(buildOptionsTSVEntry(checkId, optionName, readableCheckName, defaultValue));
					// Records the id so that parseCheckOption does not add the same option again
					// from the documentation.
					FOUND_CHECK_OPTION_IDS.add(optionName);
				}
			}
		}
		return checkOptions;
	}

	private static String getReadableCheckName(Map<String, CheckMapping> checkMappings, String checkId) {
		CheckMapping mapping = checkMappings.get(checkId);
		// Checks without an existing mapping fall back to their raw id as the readable name.
		return mapping != null ? mapping.getReadableCheckName() : checkId;
	}

	/**
	 * Reads check options from the given documentation scraped from the clang-tidy
	 * documentation.
	 */
	private static List<String> readCheckOptionsFromDocumentation(Map<String, CheckMapping> checkMappings) {
		List<String> checkOptions = new ArrayList<>();
		for (Map.Entry<String, CheckMapping> entry : checkMappings.entrySet()) {
			String checkId = entry.getKey();
			String readableCheckName = entry.getValue().getReadableCheckName();
			// Checks without a description file contribute no options.
			Optional<String> description = CheckDescriptionLoader.getCheckDescription(ClangTidyConfiguration.class,
					ClangTidyConfiguration.buildPathToCheckDescriptionFile(checkId));

			if (description.isPresent()) {
				List<String> checkOptionsFromRestructuredText = getCheckOptionsFromRestructuredText(
						description.get(), checkId, readableCheckName);
				checkOptions.addAll(checkOptionsFromRestructuredText);
			}
		}

		return checkOptions;
	}

	private static List<String> getCheckOptionsFromRestructuredText(String rstContent, String checkId,
																	String readableCheckName) {
		List<String> checkOptions = new LinkedList<>();
		for (String line : StringUtils.splitLinesAsList(rstContent)) {
			Optional<String> tsvEntry = parseCheckOption(line, checkId, readableCheckName);
			tsvEntry.ifPresent(checkOptions::add);
		}
		return checkOptions;
	}

	/**
	 * Takes a line from the given rst conent and tries to parse a clang tidy option
	 * from it.
	 */
	private static Optional<String> parseCheckOption(String line, String checkId, String readableCheckName) {
		String rstOptionPrefix = ".. option:: ";
		if (!line.startsWith(rstOptionPrefix)) {
			return Optional.empty();
		}

		String simpleOptionName = StringUtils.stripPrefix(line, rstOptionPrefix).trim();
		// Entries such as "<name>" are placeholders, not real option names.
		if (simpleOptionName.startsWith("<")) {
			// skip incomplete entries
			return Optional.empty();
		}

		String optionName = checkId + "." + simpleOptionName;
		// Only options missing from the config dump are added from the documentation, and those
		// get an empty default value.
		if (FOUND_CHECK_OPTION_IDS.contains(optionName)) {
			// skip already parsed check options
			return Optional.empty();
		}

		return Optional.of(buildOptionsTSVEntry(checkId, optionName, readableCheckName, ""));
	}

	/**
	 * Extracts the clang-tidy version and returns it as a String.
	 */
	@VisibleForTesting
	public static String generateExpectedVersion() {
		StringBuilder builder = new StringBuilder();
		builder.append("// Generated by " + ClangTidyUpdater.class.getSimpleName() + "\n");
		String versionOutput = ClangTidyRunner.determineClangTidyVersion().getSecond();
		for (String line : StringUtils.splitLinesAsList(versionOutput)) {
			// Only the first line containing "LLVM version" is kept, from that phrase to the end
			// of the line; if none is found, only the header line is returned.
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
	 * Creates a list of checks that exist in both check-mappings.tsv as well as the newly
	 * installed ClangTidy version the server is run with and applies the guidelines from {@link ClangTidyCheckMetadataApplier}.
	 */
	@VisibleForTesting
	public static ClangTidyCheckMetadataApplier.GeneratedCheckMappings generateCheckMappings() {
		Map<String, CheckMapping> oldVersionChecksById = getExistingChecksByCheckId();

		List<CheckMapping> mappings = new ArrayList<>();
		String newVersionChecksUnparsed = IntegratedToolUtils.getNonAnalysisCommandLineOutput(
				ClangTidyRunner.loadConfiguredClangTidyExe(), new String[]{"--checks=*", "--list-checks"}
		).getSecond();
		// Strips the heading so that only check names remain after splitting.
		newVersionChecksUnparsed = newVersionChecksUnparsed.replace("Enabled checks:", "");
		Set<String> newVersionChecks = new HashSet<>(StringUtils.splitLinesAsList(newVersionChecksUnparsed)).stream()
				.map(String::trim).filter(entry -> !entry.isEmpty()).collect(Collectors.toSet());

		oldVersionChecksById.forEach((key, checkMapping) -> {
			if (newVersionChecks.contains(key)) {
				mappings.add(checkMapping);
			}
		});

		for (String check : newVersionChecks) {
			if (!oldVersionChecksById.containsKey(check)) {
				// New checks start with placeholder values that need manual completion; the
				// metadata applier may then fill in guidelines.
				CheckMapping mapping = new CheckMapping(check, check, "TODO", "TODO", null);
				mappings.add(mapping);
			}
		}
		return ClangTidyCheckMetadataApplier.applyTo(mappings);
	}

	/**
	 * Builds a single line entry for the check-options.tsv file.
	 */
	private static String buildOptionsTSVEntry(
			String checkId, String optionName, String readableCheckName, String defaultValue
	) {
		String optionPrefix = checkId + ".";
		String simpleName;
		// Option names from both sources start with the check id plus a dot, so the simple name is
		// usually the part after it. For example, "a-b.MaxSize" gives "MaxSize", which is then
		// broken into words.
		if (optionName.startsWith(optionPrefix)) {
			simpleName = optionName.substring(optionPrefix.length());
		} else {
			simpleName = optionName;
		}
		String readableOptionName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false), " ");
		String readableName = readableCheckName + ": " + readableOptionName;
		// The description column is always empty and the type is always STRING.
		return checkId + "\t" + optionName + "\t" + readableName + "\t" + "" + "\t" + "STRING" + "\t" + defaultValue;
	}
}
