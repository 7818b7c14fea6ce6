/*
 * Runs Semgrep over the added or changed files of each code scope and turns its JSON report into
 * findings for one partition. execute groups the changed elements by code scope. For each scope,
 * analyze keeps the elements that a selected check's language covers, copies the rule files and
 * those elements into a temporary directory, runs the executable and parses its stdout.
 * parseReport maps each result back to a selected check and a uniform path, and drops results that
 * fall outside the analyzed elements or in code the check does not target. verifySemgrepVersion is
 * a separate static check of the installed executable.
 */
package com.melnevo.index.findings.semgrep;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.SemgrepConfiguration;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import tools.jackson.databind.JsonNode;

/**
 * Analyzes the added and changed files with the selected Semgrep rules per code scope and stores the findings in the
 * partition {@value #FINDING_PARTITION}. Rules that only target production (or test) code do not report findings in
 * test (or production) code.
 */
public class SemgrepAnalysisStep extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The findings partition. */
	public static final String FINDING_PARTITION = "semgrep";

	/** JVM property naming the Semgrep executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.semgrep-exe";

	/** The expected version of Semgrep (resource relative to the configuration). */
	private static final String VERSION_FILE = "semgrep/version.txt";

	/** Heuristic for paths of test code. */
	private static final Pattern TEST_CODE_PATH = Pattern.compile(
			"(^|.*/)(tests?|__tests__|spec)/.*|.*(Test|Tests|Spec|_test|_spec|\\.test|\\.spec)\\.[^/.]+$|(^|.*/)test_[^/]*$");

	/**
	 * Selected rule ids per code scope. A scope with no value gets an empty collection in analyze,
	 * so none of its elements are analyzed.
	 */
	@StepParameter("checks")
	private CodeScopeAware<Collection<String>> checks = CodeScopeAware.empty();

	/** The code targets of the checks. */
	@StepParameter(value = "checkIdToTarget", optional = true)
	private Map<String, Set<ECheckTarget>> checkIdToTarget = Collections.emptyMap();

	@Override
	public void execute() throws Exception {
		// One map collects the findings of every scope, so a single synchronization covers the
		// whole partition.
		ListMap<String, IndexFinding> findings = new ListMap<>();
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedPaths.isEmpty()) {
			// All languages are admitted here; analyze filters by language for each check.
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = AnalysisToolExecutionUtils
					.groupByCodeScope(getContentIndexCache().getValues(changedPaths), EnumSet.allOf(ELanguage.class));
			for (Map.Entry<CodeScopeName, List<TokenElementInfo>> entry : elementsByCodeScope.entrySet()) {
				analyze(entry.getKey(), entry.getValue(), findings);
			}
		}
		// Reached even when no path changed, in which case it is called with the empty map.
		synchronizeFindings(findings, FINDING_PARTITION);
	}

	private void analyze(CodeScopeName codeScopeName, List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) throws Exception {
		Collection<String> selectedChecks = Optional.ofNullable(checks.getValue(codeScopeName))
				.orElse(Collections.emptyList());
		Map<String, TokenElementInfo> elementsToAnalyze = new LinkedHashMap<>();
		for (TokenElementInfo element : elements) {
			// An element is kept if the languages derived from any selected check's id include its
			// language. Keying by uniform path means a repeated path keeps its last element.
			if (selectedChecks.stream().anyMatch(check -> SemgrepConfiguration
					.determineLanguagesFromGitlabSastRuleId(check).contains(element.getLanguage()))) {
				elementsToAnalyze.put(element.getUniformPath(), element);
			}
		}
		// Returning here avoids creating the temporary directory and starting a process when there
		// is nothing to scan.
		if (elementsToAnalyze.isEmpty()) {
			return;
		}
		try (TemporaryDirectory directory = AnalysisToolExecutionUtils
				.createTemporaryDirectory(getTempFileFactory(), "semgrep")) {
			Path codeDirectory = directory.getPath().resolve("code");
			Path rulesDirectory = directory.getPath().resolve("rules");
			Files.createDirectories(rulesDirectory);
			// If no rule file was found, Semgrep is not run and this scope adds no findings.
			if (copyRules(selectedChecks, rulesDirectory) == 0) {
				return;
			}
			// The same codeDirectory is passed to parseReport, which turns the reported paths back
			// into uniform paths.
			AnalysisToolExecutionUtils.writeElements(codeDirectory, elementsToAnalyze.values());
			String report = runSemgrep(rulesDirectory, codeDirectory);
			parseReport(report, codeDirectory, elementsToAnalyze, selectedChecks, codeScopeName, findings);
		}
	}

	/** Copies the files of the rules into the directory and returns the number of copied rules. */
	private static int copyRules(Collection<String> ruleIds, Path rulesDirectory) throws IOException {
		// Rules whose file cannot be found are only logged, so the count can be lower than the
		// number of ids.
		int count = 0;
		for (String ruleId : ruleIds) {
			Optional<Path> ruleFile = SemgrepRuleFileLoader.getRuleFilePath(ruleId);
			if (ruleFile.isEmpty()) {
				LOGGER.warn("Could not find the file of Semgrep rule {}", ruleId);
				continue;
			}
			// Files.copy without options throws if the target exists, so an id that appears twice
			// in the collection makes this step fail.
			Files.copy(ruleFile.get(), rulesDirectory.resolve(ruleId + ".yml"));
			count++;
		}
		return count;
	}

	private static String runSemgrep(Path rulesDirectory, Path codeDirectory) throws IOException, SolmeRioException {
		// The JSON report goes to stdout. The rules directory is passed as the configuration,
		// which is why reported check ids carry a path prefix.
		List<String> command = List.of(getExecutable(), "scan", "--config", rulesDirectory.toString(), "--json",
				"--metrics=off", "--disable-version-check", "--no-git-ignore", "--quiet", codeDirectory.toString());
		ProcessBuilder builder = new ProcessBuilder(command).directory(codeDirectory.toFile());
		builder.environment().put("SEMGREP_SEND_METRICS", "off");
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
		// Anything printed before the first brace is cut off. The return code is not checked; only
		// stdout without any brace counts as a failure.
		int jsonStart = result.getStdout().indexOf('{');
		if (jsonStart < 0) {
			throw new SolmeRioException("Semgrep failed: " + result);
		}
		return result.getStdout().substring(jsonStart);
	}

	private void parseReport(String report, Path codeDirectory, Map<String, TokenElementInfo> elements,
			Collection<String> selectedChecks, CodeScopeName codeScopeName, ListMap<String, IndexFinding> findings)
			throws Exception {
		JsonNode root = JsonUtils.deserializeFromJson(report);
		for (JsonNode error : root.path("errors")) {
			LOGGER.debug("Semgrep reported an error: {}", error);
		}
		for (JsonNode result : root.path("results")) {
			// Semgrep prefixes the ids of rules with the path of their configuration ("a.b.rule-id"); the longest
			// selected check that the reported id ends with is taken.
			String reportedCheckId = result.path("check_id").asString();
			// Example: for the reported id "rules.sql.injection" with "injection" and
			// "sql.injection" selected, both match and "sql.injection" is taken. A reported id
			// matching no selected check is skipped.
			String checkId = selectedChecks.stream()
					.filter(check -> reportedCheckId.equals(check) || reportedCheckId.endsWith("." + check))
					.max(Comparator.comparingInt(String::length)).orElse(null);
			if (checkId == null) {
				continue;
			}
			Optional<String> uniformPath = AnalysisToolExecutionUtils.toUniformPath(codeDirectory,
					result.path("path").asString());
			// The result is dropped if its path cannot be mapped into codeDirectory, is not an
			// analyzed element, or is in code the check does not target.
			if (uniformPath.isEmpty() || !elements.containsKey(uniformPath.get())
					|| !isTargeted(checkId, uniformPath.get())) {
				continue;
			}
			// A missing or non-positive start line becomes 1, and the end line is never before the
			// start. Start 5 with end 3 or no end gives 5 to 5. The -1 values give the region no
			// character offsets.
			int line = Math.max(1, result.path("start").path("line").asInt(1));
			int endLine = Math.max(line, result.path("end").path("line").asInt(line));
			IndexFinding finding = new IndexFinding(checkId, SemgrepConfiguration.FINDING_CATEGORY,
					result.path("extra").path("message").asString().trim(),
					new TextRegionLocation(uniformPath.get(), -1, -1, line, endLine));
			finding.setCodeScopeName(codeScopeName);
			// The guideline mapping depends on the language of the file the finding is in.
			IndexFindingUtils.setGuidelineMapping(finding, checkId, elements.get(uniformPath.get()).getLanguage());
			findings.add(uniformPath.get(), finding);
		}
	}

	/** Whether the check targets the kind of code (production or test) of the file. */
	private boolean isTargeted(String checkId, String uniformPath) {
		// A check with no targets, no entry, or every ECheckTarget value applies everywhere, so
		// the path heuristic is only consulted for partial targeting.
		Set<ECheckTarget> targets = checkIdToTarget.get(checkId);
		if (targets == null || targets.isEmpty() || targets.size() == ECheckTarget.values().length) {
			return true;
		}
		// Example: "src/tests/util.py" and "lib/FooTest.java" match as test code, while
		// "src/Foo.java" does not and needs PRODUCTION_CODE.
		boolean isTestCode = TEST_CODE_PATH.matcher(uniformPath).matches();
		return targets.contains(isTestCode ? ECheckTarget.TEST_CODE : ECheckTarget.PRODUCTION_CODE);
	}

	/** Returns the configured Semgrep executable. */
	public static String getExecutable() {
		// Without the JVM property, the plain command name "semgrep" is used.
		return System.getProperty(EXECUTABLE_PROPERTY, "semgrep");
	}

	/** Verifies that Semgrep can be run and has the expected version (if one is given). */
	public static void verifySemgrepVersion() throws SolmeRioException {
		String installedVersion;
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils
					.execute(new String[] { getExecutable(), "--version", "--disable-version-check" });
			installedVersion = result.getStdout().trim();
			// A non-zero exit or empty output counts as failure. An IOException from starting the
			// process is rewrapped below with a hint about the property.
			if (result.getReturnCode() != 0 || installedVersion.isEmpty()) {
				throw new SolmeRioException("Could not determine the version of Semgrep: " + result);
			}
		} catch (IOException e) {
			throw new SolmeRioException("Could not run Semgrep (" + getExecutable()
					+ "). Ensure that Semgrep is installed or configure it with -D" + EXECUTABLE_PROPERTY + ".", e);
		}
		// The version resource is optional, and an absent or blank one skips the comparison.
		// Matching is by containment, so expected "1.50.0" accepts any version output that
		// contains that text.
		Optional<Resource> versionResource = Resource.asOptional(SemgrepConfiguration.class, VERSION_FILE);
		if (versionResource.isPresent()) {
			String expectedVersion = versionResource.get().getContent().trim();
			if (!expectedVersion.isEmpty() && !installedVersion.contains(expectedVersion)) {
				throw new SolmeRioException("Incompatible Semgrep version detected. Required version: "
						+ expectedVersion + " Detected version: " + installedVersion);
			}
		}
	}
}
