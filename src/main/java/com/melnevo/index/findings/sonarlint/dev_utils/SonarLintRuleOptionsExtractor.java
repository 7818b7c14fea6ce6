/*
 * Regenerates the SonarLint check-options TSV from the stored options and the engine's rule
 * parameters. execute loads the stored options from the classpath and collects rule keys whose
 * mapping has null enablement. It adds an option for every parameter of every engine rule, removes
 * options whose rule is disabled, unknown to the engine or no longer has that parameter, and
 * rewrites the file. Adding runs before removal, so options just built for disabled rules are
 * dropped as well. Whether a built option replaces or duplicates a stored one depends on
 * ToolCheckOption equality within the set.
 */
package com.melnevo.index.findings.sonarlint.dev_utils;

import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.findings.sonarlint.SonarLintRulesExtractor;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleParam;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleParamType;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

/**
 * Extracts new {@link ToolCheckOption}s and removes options that are no longer offered by SonarLint from the TSV
 * file.
 */
public class SonarLintRuleOptionsExtractor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Column order must match the field order produced by writeLine.
	 */
	private static final String TSV_OPTIONS_HEADER_ROW =
			"Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value";

	/**
	 * Relative path resolved against the working directory, while the stored options are read from
	 * the classpath resource with the same trailing name.
	 */
	private static final File SONAR_LINT_CHECK_OPTIONS =
			new File("server/com.melnevo.index/src/main/resources/com/melnevo/index"
					+ "/configuration/tools/message/sonarlint/check-options.tsv");

	private final StandaloneSonarLintEngine engine;

	public SonarLintRuleOptionsExtractor(StandaloneSonarLintEngine engine) {
		this.engine = engine;
	}

	public void execute() throws SolmeRioException, IOException {
		Set<ToolCheckOption> existingOptions = getExistingSonarLintOptionsBySonarRuleID();
		Set<String> disabledChecks = getDisabledChecks();
		addNewCheckOptions(existingOptions);
		Set<ToolCheckOption> deletedOptions = determineRemovedOptions(existingOptions, disabledChecks);
		existingOptions.removeAll(deletedOptions);
		regenerateCheckOptionsFile(existingOptions);
	}

	/**
	 * Uses the same rule as description extraction: a mapping with null defaultEnablement counts
	 * as disabled.
	 */
	private static Set<String> getDisabledChecks() {
		Set<String> disabledChecks = new HashSet<>();
		Map<String, CheckMapping> existingSonarLintRulesBySonarID = SonarLintRulesExtractor.getExistingSonarLintRulesBySonarID();
		for (Map.Entry<String, CheckMapping> entry : existingSonarLintRulesBySonarID.entrySet()) {
			if (entry.getValue().defaultEnablement == null) {
				disabledChecks.add(entry.getKey());
			}
		}
		return disabledChecks;
	}

	private static void regenerateCheckOptionsFile(Set<ToolCheckOption> options) throws IOException {
		List<String> checkOptions = new ArrayList<>();
		checkOptions.add(TSV_OPTIONS_HEADER_ROW);
		for (ToolCheckOption option : options) {
			checkOptions.add(writeLine(option));
		}
		FileSystemUtils.writeLines(SONAR_LINT_CHECK_OPTIONS, checkOptions, StandardCharsets.UTF_8);
		LOGGER.info("New options TSV file has been written to " + SONAR_LINT_CHECK_OPTIONS);
	}

	private static Set<ToolCheckOption> getExistingSonarLintOptionsBySonarRuleID() {
		Resource optionsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-options.tsv");
		return CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsv(optionsFile);
	}


	/**
	 * An option is removed in three cases: its check is disabled, the engine does not know the
	 * check, or the check no longer declares the option's parameter key. Only the last case logs a
	 * warning. For option "max" on "java:S100", if the rule's parameters are now only "format", it
	 * is removed and reported.
	 */
	private Set<ToolCheckOption> determineRemovedOptions(Set<ToolCheckOption> existingOptions,
			Set<String> disabledChecks) {
		Set<ToolCheckOption> removedOptions = new TreeSet<>();
		for (ToolCheckOption option : existingOptions) {
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(option.checkId);
			if (disabledChecks.contains(option.checkId)) {
				removedOptions.add(option);
				continue;
			}
			if (ruleDetails.isEmpty()) {
				removedOptions.add(option);
				continue;
			}
			Set<String> paramIds =
					ruleDetails.get().paramDetails().stream().map(StandaloneRuleParam::key)
							.collect(Collectors.toSet());
			if (!paramIds.contains(option.optionId)) {
				removedOptions.add(option);
				LOGGER.warn(
						"Option {} of rule {} is no longer supported by SonarLint. " + "Please verify "
								+ "this manually and write a migration.",
						option.optionId, option.checkId);
			}
		}
		return removedOptions;
	}

	private void addNewCheckOptions(Set<ToolCheckOption> availableOptions) {
		// Every parameter of every engine rule is added, disabled rules included;
		// determineRemovedOptions filters those out afterwards.
		engine.getAllRuleDetails().forEach(rule -> rule.paramDetails().forEach(param -> {
			ToolCheckOption option = buildCheckOption(rule, param);
			availableOptions.add(option);
		}));
	}

	private static ToolCheckOption buildCheckOption(StandaloneRuleDetails rule, StandaloneRuleParam param) {
		EToolCheckOptionType type = parseType(param.type());
		// A parameter named "max" on rule "java:S100" gets the readable name "max (java:S100)". A
		// null description becomes empty.
		String name = param.name() + " (" + rule.getKey() + ")";
		String description = StringUtils.emptyIfNull(param.description());
		return new ToolCheckOption(rule.getKey(), param.key(), name, description, type, param.defaultValue());
	}

	/** Parses the type of the rule parameter. */
	private static EToolCheckOptionType parseType(StandaloneRuleParamType sonarLintType) {
		// TEXT maps to MULTILINE_STRING; every other type is matched to the enum constant of the
		// same name, ignoring case.
		if (sonarLintType == StandaloneRuleParamType.TEXT) {
			return EToolCheckOptionType.MULTILINE_STRING;
		}
		return EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class, sonarLintType.toString());
	}

	private static String writeLine(ToolCheckOption option) {
		// Only the last part of the fully qualified ID is stored
		String optionId = StringUtils.getLastPart(option.fullQualifiedID, "#");
		// A null default value is written as an empty last column; the other fields are written as
		// they are.
		return option.checkId + "\t" +
				optionId + "\t" +
				option.getReadableName() + "\t" +
				option.getDescription() + "\t" +
				option.type + "\t" +
				StringUtils.emptyIfNull(option.getDefaultValue());
	}
}
