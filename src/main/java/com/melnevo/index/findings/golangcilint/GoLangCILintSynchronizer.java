/*
 * Runs golangci-lint over the added and changed Go files, one run for each code scope that has
 * checks selected, and synchronizes all findings into one partition. For each scope, the files are
 * written to a temporary directory, with a fallback go.mod if none was written. A YAML
 * configuration is generated that enables only the linters derived from the check ids, together
 * with their settings. The JSON report is mapped back to check ids through the linter name, so
 * only issues from selected linters become findings. The findings map created in `execute` is
 * shared by all scopes.
 */
package com.melnevo.index.findings.golangcilint;

import java.nio.file.Files;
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
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.configuration.tools.GoLangCILintConfiguration;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import tools.jackson.databind.JsonNode;

/**
 * Analyzes the added and changed Go files with golangci-lint per code scope and stores the findings in the partition
 * {@value #FINDING_PARTITION}. The checks are the linters of golangci-lint; their options are the linter settings.
 */
public class GoLangCILintSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** The findings partition. */
	public static final String FINDING_PARTITION = "golangci-lint";

	/** The module file written if the analyzed files have none, as golangci-lint analyzes packages of modules. */
	private static final String FALLBACK_GO_MOD = "module melnevo.analysis\n\ngo 1.21\n";

	/**
	 * Check ids whose last dot-separated segment is the golangci-lint linter name.
	 */
	@StepParameter("checks")
	private CodeScopeAware<Collection<String>> checks = CodeScopeAware.empty();

	/**
	 * Option names, types and values come as three separate lists that groupOptionsByCheck
	 * combines into per-check settings.
	 */
	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<List<String>> checkOptions = CodeScopeAware.empty();

	@StepParameter(value = "check-option-types", optional = true)
	private CodeScopeAware<List<String>> checkOptionTypes = CodeScopeAware.empty();

	@StepParameter(value = "check-option-values", optional = true)
	private CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware.empty();

	/**
	 * Only Go elements of the added or changed paths are analyzed; synchronizeFindings runs even
	 * when the map stays empty.
	 */
	@Override
	public void execute() throws Exception {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedPaths.isEmpty()) {
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = AnalysisToolExecutionUtils
					.groupByCodeScope(getContentIndexCache().getValues(changedPaths), EnumSet.of(ELanguage.GO));
			for (Map.Entry<CodeScopeName, List<TokenElementInfo>> entry : elementsByCodeScope.entrySet()) {
				analyze(entry.getKey(), entry.getValue(), findings);
			}
		}
		synchronizeFindings(findings, FINDING_PARTITION);
	}

	private void analyze(CodeScopeName codeScopeName, List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) throws Exception {
		Collection<String> selectedChecks = Optional.ofNullable(checks.getValue(codeScopeName))
				.orElse(Collections.emptyList());
		if (selectedChecks.isEmpty()) {
			return;
		}
		// Keyed by linter name so report issues can be mapped back to check ids; two check ids
		// with the same last segment collapse into one entry, and the later one wins.
		Map<String, String> checkIdByLinter = new LinkedHashMap<>();
		for (String checkId : selectedChecks) {
			checkIdByLinter.put(toLinterName(checkId), checkId);
		}

		try (TemporaryDirectory directory = AnalysisToolExecutionUtils
				.createTemporaryDirectory(getTempFileFactory(), "golangci-lint")) {
			Path root = directory.getPath();
			AnalysisToolExecutionUtils.writeElements(root, elements);
			// golangci-lint analyzes module packages, so a minimal module file is added only when
			// the written files have no go.mod at the root.
			if (!Files.exists(root.resolve("go.mod"))) {
				FileSystemUtils.writeFileUTF8(root.resolve("go.mod"), FALLBACK_GO_MOD);
			}
			FileSystemUtils.writeFileUTF8(root.resolve(GoLangCILintRunner.CONFIG_FILE_NAME),
					buildConfiguration(checkIdByLinter.keySet(), codeScopeName));
			// runAnalysis returns an empty string when its output contains no JSON, and that case
			// is skipped here.
			String report = GoLangCILintRunner.runAnalysis(root);
			if (!GoLangCILintRunner.isEmptyReport(report)) {
				parseReport(report, root, checkIdByLinter, codeScopeName, findings);
			}
		}
	}

	/** Builds the YAML configuration enabling exactly the linters, with their settings. */
	private String buildConfiguration(Collection<String> linters, CodeScopeName codeScopeName) {
		Map<String, Object> configuration = new LinkedHashMap<>();
		Map<String, Object> lintersSection = new LinkedHashMap<>();
		// disable-all together with the enable list turns on only the selected linters.
		lintersSection.put("disable-all", true);
		lintersSection.put("enable", new ArrayList<>(linters));
		configuration.put("linters", lintersSection);

		Map<String, Map<String, Object>> optionsByCheck = YamlLinterConfigurationFileGenerator.groupOptionsByCheck(
				Optional.ofNullable(checkOptions.getValue(codeScopeName)).orElse(List.of()),
				Optional.ofNullable(checkOptionValues.getValue(codeScopeName)).orElse(List.of()),
				Optional.ofNullable(checkOptionTypes.getValue(codeScopeName)).orElse(List.of()));
		Map<String, Object> settings = new LinkedHashMap<>();
		// Settings are keyed by linter name, as the configuration expects, rather than by check
		// id.
		optionsByCheck.forEach((check, options) -> settings.put(toLinterName(check), options));
		// The linters-settings section is omitted when no options are configured.
		if (!settings.isEmpty()) {
			configuration.put("linters-settings", settings);
		}
		Map<String, Object> issues = new LinkedHashMap<>();
		// In golangci-lint, 0 for these limits means no limit, so every issue appears in the
		// report.
		issues.put("max-issues-per-linter", 0);
		issues.put("max-same-issues", 0);
		configuration.put("issues", issues);
		return YamlUtils.write(configuration);
	}

	private static void parseReport(String report, Path root, Map<String, String> checkIdByLinter,
			CodeScopeName codeScopeName, ListMap<String, IndexFinding> findings) throws Exception {
		// A report without an "Issues" array yields no findings.
		JsonNode issues = JsonUtils.deserializeFromJson(report).get("Issues");
		if (issues == null || !issues.isArray()) {
			return;
		}
		for (JsonNode issue : issues) {
			String linter = issue.path("FromLinter").asString();
			// Issues from linters that are not in the map are ignored.
			String checkId = checkIdByLinter.get(linter);
			if (checkId == null) {
				continue;
			}
			Optional<String> uniformPath = AnalysisToolExecutionUtils.toUniformPath(root,
					issue.path("Pos").path("Filename").asString());
			if (uniformPath.isEmpty()) {
				continue;
			}
			int line = Math.max(1, issue.path("Pos").path("Line").asInt());
			int endLine = Math.max(line, issue.path("LineRange").path("To").asInt(line));
			IndexFinding finding = new IndexFinding(checkId, GoLangCILintConfiguration.FINDING_CATEGORY,
					issue.path("Text").asString(), new TextRegionLocation(uniformPath.get(), -1, -1, line, endLine));
			// Stores the code scope on the finding, since all scopes share one map.
			finding.setCodeScopeName(codeScopeName);
			IndexFindingUtils.setGuidelineMapping(finding, checkId, ELanguage.GO);
			findings.add(uniformPath.get(), finding);
		}
	}

	/** Returns the name of the linter of a check id (the part after a tool prefix like "golangci-lint."). */
	private static String toLinterName(String checkId) {
		// E.g. "golangci-lint.errcheck" gives "errcheck", "a.b.c" gives "c", and an id without a
		// dot is returned unchanged.
		int dot = checkId.lastIndexOf('.');
		return dot < 0 ? checkId : checkId.substring(dot + 1);
	}
}
