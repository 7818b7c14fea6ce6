/*
 * Runs the external SwiftLint tool over the Swift files added or changed in the content delta and
 * turns its JSON report into findings. execute groups those files by code scope and calls analyze
 * per scope. analyze writes the files and a generated YAML configuration into a temporary
 * directory, runs SwiftLint there and maps each reported violation back to a uniform path and a
 * full check id. Findings of all scopes go into one map, which is synchronized into the partition
 * in a single call at the end. The static helpers read the executable from a JVM property and run
 * it for commands other than analysis.
 */
package com.melnevo.index.findings.swiftlint;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import tools.jackson.databind.JsonNode;

/**
 * Analyzes the added and changed Swift files with SwiftLint per code scope and stores the findings in the partition
 * {@value #FINDING_PARTITION}. Only the selected rules run ("only_rules"), configured with their options.
 */
public class SwiftLintRunner extends FindingsSynchronizingAnalyzingStepBase {

	/** The findings partition and category. */
	public static final String FINDING_PARTITION = "swiftlint";

	/** JVM property naming the SwiftLint executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.swiftlint-exe";

	/**
	 * Written into the temporary root and passed explicitly with --config.
	 */
	private static final String CONFIG_FILE_NAME = ".swiftlint.yml";

	/**
	 * Per code scope, the full check ids to run; a scope with no value runs nothing.
	 */
	@StepParameter("checks")
	private CodeScopeAware<Collection<String>> checks = CodeScopeAware.empty();

	/**
	 * Per code scope, the option ids; they are passed together with the values and types below to
	 * YamlLinterConfigurationFileGenerator, which groups them per check.
	 */
	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<List<String>> checkOptions = CodeScopeAware.empty();

	@StepParameter(value = "check-option-values", optional = true)
	private CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.empty();

	@StepParameter(value = "check-option-types", optional = true)
	private CodeScopeAware<List<String>> checkOptionTypes = CodeScopeAware.empty();

	@Override
	public void execute() throws Exception {
		// synchronizeFindings is still reached when nothing was added or changed, and then gets an
		// empty map.
		ListMap<String, IndexFinding> findings = new ListMap<>();
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedPaths.isEmpty()) {
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = AnalysisToolExecutionUtils
					.groupByCodeScope(getContentIndexCache().getValues(changedPaths), EnumSet.of(ELanguage.SWIFT));
			for (Map.Entry<CodeScopeName, List<TokenElementInfo>> entry : elementsByCodeScope.entrySet()) {
				analyze(entry.getKey(), entry.getValue(), findings);
			}
		}
		synchronizeFindings(findings, FINDING_PARTITION);
	}

	private void analyze(CodeScopeName codeScopeName, List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) throws Exception {
		// A missing or empty check list skips the scope without starting SwiftLint.
		Collection<String> selectedChecks = Optional.ofNullable(checks.getValue(codeScopeName))
				.orElse(Collections.emptyList());
		if (selectedChecks.isEmpty()) {
			return;
		}
		// Maps SwiftLint's rule name back to the full check id; if two check ids share a rule
		// name, the later one wins.
		Map<String, String> checkIdByRule = new LinkedHashMap<>();
		for (String checkId : selectedChecks) {
			checkIdByRule.put(toRuleName(checkId), checkId);
		}
		try (TemporaryDirectory directory = AnalysisToolExecutionUtils
				.createTemporaryDirectory(getTempFileFactory(), "swiftlint")) {
			Path root = directory.getPath();
			AnalysisToolExecutionUtils.writeElements(root, elements);
			Path configFile = root.resolve(CONFIG_FILE_NAME);
			FileSystemUtils.writeFileUTF8(configFile, buildConfiguration(checkIdByRule, codeScopeName));
			List<String> command = List.of(getExecutable(), "lint", "--reporter", "json", "--quiet", "--config",
					configFile.toString(), root.toString());
			// SwiftLint runs with the temporary root as its working directory.
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command).directory(
					root.toFile()));
			// Parsing starts at the first '[' of stdout and skips anything printed before it. If
			// there is none, a non-zero exit code is an error, while exit code 0 means there are
			// no violations to read.
			int jsonStart = result.getStdout().indexOf('[');
			if (jsonStart < 0) {
				if (result.getReturnCode() != 0) {
					throw new SolmeRioException("SwiftLint failed: " + result);
				}
				return;
			}
			for (JsonNode violation : JsonUtils.deserializeFromJson(result.getStdout().substring(jsonStart))) {
				// Violations of unselected rules, and violations in files that map to no uniform
				// path under root, are dropped.
				String checkId = checkIdByRule.get(violation.path("rule_id").asString());
				Optional<String> uniformPath = AnalysisToolExecutionUtils.toUniformPath(root,
						violation.path("file").asString());
				if (checkId == null || uniformPath.isEmpty()) {
					continue;
				}
				// A missing line defaults to 1 and values below 1 are raised to 1, so 0 becomes 1;
				// the finding covers that one line, with -1 offsets.
				int line = Math.max(1, violation.path("line").asInt(1));
				IndexFinding finding = new IndexFinding(checkId, FINDING_PARTITION,
						violation.path("reason").asString(), new TextRegionLocation(uniformPath.get(), -1, -1, line,
								line));
				finding.setCodeScopeName(codeScopeName);
				IndexFindingUtils.setGuidelineMapping(finding, checkId, ELanguage.SWIFT);
				findings.add(uniformPath.get(), finding);
			}
		}
	}

	private String buildConfiguration(Map<String, String> checkIdByRule, CodeScopeName codeScopeName) {
		Map<String, Object> configuration = new LinkedHashMap<>();
		// only_rules lists the selected rule names in the order of the checks, so SwiftLint runs
		// only these rules.
		configuration.put("only_rules", new ArrayList<>(checkIdByRule.keySet()));
		Map<String, Map<String, Object>> optionsByCheck = YamlLinterConfigurationFileGenerator.groupOptionsByCheck(
				Optional.ofNullable(checkOptions.getValue(codeScopeName)).orElse(List.of()),
				Optional.ofNullable(checkOptionValues.getValue(codeScopeName)).orElse(List.of()),
				Optional.ofNullable(checkOptionTypes.getValue(codeScopeName)).orElse(List.of()));
		// Option groups are stored under the rule name, and groups of unselected rules are left
		// out; for example, options of check swiftlint.line_length go under key line_length only
		// if that rule is selected.
		optionsByCheck.forEach((check, options) -> {
			String rule = toRuleName(check);
			if (checkIdByRule.containsKey(rule)) {
				configuration.put(rule, options);
			}
		});
		return YamlUtils.write(configuration);
	}

	/** Returns the SwiftLint rule of a check id (the part after a tool prefix like "swiftlint."). */
	private static String toRuleName(String checkId) {
		// Cuts at the last dot, so swiftlint.line_length gives line_length and a.b.c gives c; an
		// id without a dot is returned unchanged.
		int dot = checkId.lastIndexOf('.');
		return dot < 0 ? checkId : checkId.substring(dot + 1);
	}

	/** Returns the configured SwiftLint executable. */
	public static String getExecutable() {
		// Falls back to the bare name swiftlint when the property is unset.
		return System.getProperty(EXECUTABLE_PROPERTY, "swiftlint");
	}

	/** Runs SwiftLint for a purpose other than analysis (e.g. listing its rules) and returns code and output. */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String... arguments) {
		return IntegratedToolUtils.getNonAnalysisCommandLineOutput(getExecutable(), arguments);
	}
}
