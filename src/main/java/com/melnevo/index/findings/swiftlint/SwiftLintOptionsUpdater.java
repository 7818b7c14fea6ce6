package com.melnevo.index.findings.swiftlint;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.sonar.api.internal.apachecommons.lang.math.NumberUtils;

/**
 * Automatically parses the available options of SwiftLint for checks and inserts rows of type {@link ToolCheckOption}
 * to the specified TSV file.
 * This needs to run each time after updating the used SwiftLint version to maintain consistency between newly added
 * or removed options.
 */
public class SwiftLintOptionsUpdater {

	/** Options with these keywords are not parsed as they are no concrete run time options. */
	private static final Set<String> IGNORED_OPTIONS_KEYWORDS = Set.of("warning", "error", "(severity) warning",
			"(severity) error", "N/A", "severity: warning", "severity: error");

	/**
	 * The path is relative, so main must be run with the repository root as working directory.
	 */
	private static final File CHECK_OPTIONS_TSV = new File("server/com.melnevo.index/src/main/resources/com/melnevo"
			+ "/index/configuration/tools/message/swiftlint/check-options.tsv");

	private final List<ToolCheckOption> toolCheckOptions = new ArrayList<>();

	/**
	 * Options with suffixed-keywords that aren't defined with severity (e.g. reason_open_binding, reason_keyword_option)
	 * These need to be added to as missing options to their respective check.
	 */
	private final ListMap<String, ToolCheckOption> warningAndErrorOptionsByPrefix = new ListMap<>();

	/**
	 * The command to run {@code rules --verbose} outputs the same rules as in the default config.
	 * There are no options parsed for excluded_rules as they are not meant to be most useful (as they are disabled).
	 * This doesn't output other non-default but valid rules like {@code nesting}.
	 */
	public static void main(String... arguments) throws Exception {
		// Only the output text is used; the exit code in the first element is never checked.
		Pair<Integer, String> rules = SwiftLintRunner.getNonAnalysisCommandLineOutput("rules", "--verbose");

		SwiftLintOptionsUpdater updater = new SwiftLintOptionsUpdater();
		updater.parseRules(rules.getSecond());
	}

	private void parseRules(String commandlineOutput) throws IOException {
		List<String> lines = StringUtils.splitLinesAsList(commandlineOutput);

		// skip rows containing headers
		lines.remove(0);
		lines.remove(0);
		lines.remove(0);

		for (String rule : lines) {
			parseLine(rule);
		}
		// This must run after every line has been parsed, because it needs all warning and error
		// options collected for each prefix.
		addMissingOptions();

		List<String> strings = new ArrayList<>();
		strings.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value");
		strings.addAll(toTSV(toolCheckOptions));

		FileSystemUtils.writeLines(CHECK_OPTIONS_TSV.toPath(), strings);
	}

	private static List<String> toTSV(List<ToolCheckOption> options) {
		List<String> result = new ArrayList<>();
		for (ToolCheckOption option : options) {
			String optionId = StringUtils.getLastPart(option.fullQualifiedID, "#");
			result.add(option.checkId + "\t" + optionId + "\t" + option.getReadableName() + "\t" + option.getDescription() + "\t" + option.type + "\t" + StringUtils.emptyIfNull(option.getDefaultValue()));
		}
		return result;
	}

	/**
	 * Parse a line of output of the rules command and processes the corresponding options.
	 */
	@VisibleForTesting
	public List<ToolCheckOption> parseLine(String line) {
		// Known malformed rows are patched first, since the split below relies on consistent
		// separators.
		line = fixLinesWithInconsistentSyntax(line);
		List<String> parts = StringUtils.splitToList(line, "\\|");
		// skip lines that are not representing a rule
		if (parts.size() < 2) {
			return new ArrayList<>();
		}

		// Index 1 is used because the row starts with a "|", which leaves an empty first part.
		String rule = parts.get(1).strip();

		// the options of a rule are in the last column
		String configuration = parts.get(parts.size() - 1);

		// Splitting only at top-level commas keeps list values like [open, public] in one piece.
		List<String> configurationOptions = StringUtils.splitTopLevel(configuration, ',', '[', ']');
		for (String option : configurationOptions) {
			processOption(rule, option);
		}

		// The accumulated list for all lines so far is returned, not just this line's options.
		return toolCheckOptions;
	}

	private void processOption(String rule, String option) {

		if (IGNORED_OPTIONS_KEYWORDS.contains(option.trim())) {
			return;
		}

		boolean containsColon = option.contains(":");
		boolean composedOption = option.contains(" w/e");
		boolean nestedOption = option.contains("(") && option.contains(")");

		Pair<String, String> splittedOptionName;
		// Options with a colon are split at the first colon; otherwise the value is taken to be
		// the last space-separated word.
		if (containsColon) {
			splittedOptionName = StringUtils.splitAtFirst(option, ':');
		} else {
			splittedOptionName = StringUtils.splitAtLast(option, ' ');
		}

		String optionName = splittedOptionName.getFirst().strip();
		String defaultValue = splittedOptionName.getSecond().strip();
		EToolCheckOptionType defaultValueType = getTypeFromValue(defaultValue);
		if (defaultValueType == EToolCheckOptionType.STRING_LIST) {
			// cut list parentheses
			defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
		}

		// A " w/e" option describes both severities at once and expands into two entries.
		if (composedOption) {
			toolCheckOptions.addAll(parseComposedOption(rule, optionName, defaultValue));
		} else {
			ToolCheckOption checkOption;
			if (nestedOption) {
				checkOption = parseNestedOption(rule, optionName, defaultValue, defaultValueType);
			} else {
				checkOption = buildCheckOption(rule, optionName, defaultValue, defaultValueType);
			}
			toolCheckOptions.add(checkOption);

			// remember keywords and their warning/ error options in case they fall out of the parsing e.g. reason_open_binding, reason_kewyword_option
			if (checkOption.getReadableName().endsWith(".warning")) {
				warningAndErrorOptionsByPrefix.add(checkOption.getReadableName().replace(".warning", ""),
						checkOption);
			}
			if (checkOption.getReadableName().endsWith(".error")) {
				warningAndErrorOptionsByPrefix.add(checkOption.getReadableName().replace(".error", ""),
						checkOption);
			}
		}
	}

	/**
	 * Parse options that define a warning and error level option. Parse both of them in one go.
	 * e.g. shorthand_argument (shorthand x/y w/e): [warning: 1, error: 0]
	 */
	private static List<ToolCheckOption> parseComposedOption(String rule, String optionName,
															 String defaultValue) {
		optionName = optionName.replace("(", "").replace(")", "");
		String warningOptionName = optionName.replace(" w/e", ".warning").replace(" ", "_").strip();
		String errorOptionName = optionName.replace(" w/e", ".error").replace(" ", "_").strip();

		// The value is split at its last "/", e.g. "1/0" gives warning 1 and error 0; the type is
		// taken from the warning part only.
		String warningDefaultValue = StringUtils.splitAtLast(defaultValue, '/').getFirst();
		String errorDefaultValue = StringUtils.splitAtLast(defaultValue, '/').getSecond();

		EToolCheckOptionType defaultValueType = getTypeFromValue(warningDefaultValue);

		ToolCheckOption warningCheckOption =
				buildCheckOption(rule, warningOptionName, warningDefaultValue, defaultValueType);
		ToolCheckOption errorCheckOption =
				buildCheckOption(rule, errorOptionName, errorDefaultValue, defaultValueType);

		return List.of(warningCheckOption, errorCheckOption);
	}

	/**
	 * Parse options as e.g. !private (excluded): []
	 */
	private static ToolCheckOption parseNestedOption(String rule, String optionName,
													 String defaultValue, EToolCheckOptionType defaultValueType) {
		String mainOptionName = optionName.substring(optionName.indexOf("(") + 1, optionName.indexOf(")"));
		// The sub-option is the word after the parenthesis, as in "(type_level) w", or else the word
		// before it, as in "!private (excluded)". With no word on either side it is empty, which is
		// handled below.
		String subOptionName = StringUtils.getLastPart(optionName.substring(optionName.indexOf(")") + 1).strip(), " ");
		if (subOptionName.isEmpty()) {
			subOptionName = StringUtils.getLastPart(optionName.substring(0, optionName.indexOf("(")).strip(), " ");
		}

		// The shorthand w and e are expanded to the same suffixes that addMissingOptions looks
		// for.
		if (subOptionName.equals("w")) {
			subOptionName = "warning";
		}
		if (subOptionName.equals("e")) {
			subOptionName = "error";
		}

		if (subOptionName.isEmpty()) {
			// no word on either side of the parenthesis, ignore the parenthesis
			optionName = mainOptionName;
		} else {
			optionName = mainOptionName + "." + subOptionName;
		}
		optionName = optionName.replace(" ", "_");
		return buildCheckOption(rule, optionName, defaultValue, defaultValueType);
	}

	private static ToolCheckOption buildCheckOption(String checkID, String optionName,
													String defaultValue,
													EToolCheckOptionType type) {

		String fixedCheckID = fixCheckId(checkID);
		EToolCheckOptionType fixedType = fixType(optionName, type);

		optionName = optionName.replace(" ", "_");

		return new ToolCheckOption(fixedCheckID, optionName, fixedCheckID + "." + optionName, "",
				fixedType, defaultValue);
	}

	private static EToolCheckOptionType getTypeFromValue(String value) {
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return EToolCheckOptionType.BOOLEAN;
		}
		if (NumberUtils.isDigits(value)) {
			return EToolCheckOptionType.INTEGER;
		}
		if (value.startsWith("[") && value.endsWith("]")) {
			return EToolCheckOptionType.STRING_LIST;
		}
		return EToolCheckOptionType.STRING;
	}

	private static String fixLinesWithInconsistentSyntax(String line) {
		// options for this rule have commas as delimiter
		if (line.contains("function_parameter_count")) {
			return line.replace("error: 8ignores_default_parameters", "error: 8, ignores_default_parameters");
		}
		if (line.contains("missing_docs")) {
			return line.replace("warning: open, public,", "warning: [open, public],");
		}
		if (line.contains("required_enum_case")) {
			// default value is cut right away
			int index = line.indexOf("No protocols configured.");
			// Everything from the marker text onward is dropped and replaced by a single
			// yaml_config option without a default; if the marker is missing, indexOf returns -1
			// and substring throws.
			return line.substring(0, index) + "yaml_config:";
		}
		return line;
	}

	private static String fixCheckId(String checkID) {
		// The renamed ID is used both as the check ID and as the prefix of the qualified ID.
		if ("nesting".equals(checkID)) {
			checkID = "swift-nesting";
		}
		return checkID;
	}

	private static EToolCheckOptionType fixType(String optionID, EToolCheckOptionType type) {
		if ("yaml_config".equals(optionID)) {
			type = EToolCheckOptionType.MULTILINE_STRING;
		}
		return type;
	}

	/**
	 * Add additional options e.g. reason_open_binding.error if the rule contains reason_open_binding.warning.
	 * This way we avoid options that translate to nothing purely on the reason that severity must be defined if a
	 * SwiftLint option is specified.
	 * <p>
	 * There were some exceptions so severity options that didn't result in actual options at runtime e.g.
	 * shortened_identifier_name.excluded.error and shortened_identifier_name.excluded.warning which were not implemented.
	 */
	public void addMissingOptions() {
		for (String key : warningAndErrorOptionsByPrefix.getKeys()) {
			List<ToolCheckOption> options = warningAndErrorOptionsByPrefix.getCollection(key);
			// A prefix with both severities already listed, or with several entries, is left
			// alone; only a single one gets a partner.
			if (options.size() != 1) {
				continue;
			}
			ToolCheckOption option = options.get(0);
			String newOptionId;
			String newReadableName;
			if (option.optionId.contains("warning")) {
				newOptionId = option.optionId.replace("warning", "error");
				newReadableName = option.getReadableName().replace("warning", "error");
			} else {
				newOptionId = option.optionId.replace("error", "warning");
				newReadableName = option.getReadableName().replace("error", "warning");
			}
			ToolCheckOption additionalOption = new ToolCheckOption(option.checkId, newOptionId,
					newReadableName, option.getDescription(), option.type, null);
			toolCheckOptions.add(additionalOption);
		}
	}

}
