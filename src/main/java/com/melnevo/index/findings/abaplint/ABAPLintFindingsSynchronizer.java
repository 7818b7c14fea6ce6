/*
 * Runs abaplint on the added and changed ABAP files of each code scope and hands the collected
 * findings to the base class's synchronization under this partition. For each scope, execute
 * groups the elements and analyze writes them together with a generated JSON configuration into a
 * temporary directory. It then runs the executable there, parses the JSON part of its output and
 * keeps only the findings of the selected checks. buildConfiguration derives the configuration
 * from the scope's step parameters, which are read per code scope.
 */
package com.melnevo.index.findings.abaplint;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyzes the added and changed ABAP files with abaplint per code scope and stores the findings in the partition
 * {@value #FINDING_PARTITION}. The files are written at their uniform paths, so abaplint needs them in abapGit file
 * naming.
 */
public class ABAPLintFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** The findings partition. */
	public static final String FINDING_PARTITION = "abaplint";

	/** JVM property naming the abaplint executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.abaplint-exe";

	/** The ABAP version used if none is configured. */
	private static final String DEFAULT_LANGUAGE_VERSION = "v740sp08";

	/**
	 * Written into the temporary root and passed to abaplint as a relative argument, so it
	 * resolves only because the process runs in that root.
	 */
	private static final String CONFIG_FILE_NAME = "abaplint.json";

	/**
	 * An empty or missing value for a scope falls back to DEFAULT_LANGUAGE_VERSION in
	 * buildConfiguration.
	 */
	@StepParameter(value = "default-language", optional = true)
	private CodeScopeAware<String> defaultLanguage = CodeScopeAware.empty();

	/**
	 * A scope without selected checks is skipped before any temporary directory is created.
	 */
	@StepParameter("checks")
	private CodeScopeAware<Collection<String>> checks = CodeScopeAware.empty();

	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<List<ABAPLintConfiguration.AbapLintCheckOption>> checkOptions = CodeScopeAware.empty();

	@Override
	public void execute() throws Exception {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Even without changed paths, synchronizeFindings still runs, then with an empty findings
		// map.
		if (!changedPaths.isEmpty()) {
			// Only ABAP elements are grouped; other changed files never reach analyze.
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = AnalysisToolExecutionUtils
					.groupByCodeScope(getContentIndexCache().getValues(changedPaths), java.util.EnumSet.of(ELanguage.ABAP));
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
		// Try-with-resources closes the temporary directory after each scope, also when abaplint
		// fails.
		try (TemporaryDirectory directory = AnalysisToolExecutionUtils
				.createTemporaryDirectory(getTempFileFactory(), "abaplint")) {
			Path root = directory.getPath();
			AnalysisToolExecutionUtils.writeElements(root, elements);
			FileSystemUtils.writeFileUTF8(root.resolve(CONFIG_FILE_NAME),
					JsonUtils.serializeToJSON(buildConfiguration(selectedChecks, codeScopeName)));
			// The return code is not checked here; failure is judged only from the output below.
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(getExecutable(),
					CONFIG_FILE_NAME, "--format", "json").directory(root.toFile()));
			String output = result.getStdout();
			// Anything printed before the first '[' is skipped so the report reader gets only the
			// JSON array.
			int jsonStart = output.indexOf('[');
			if (jsonStart < 0) {
				// Missing JSON is an error only if stderr has text and stdout is blank; otherwise
				// the scope simply yields no findings.
				if (!result.getStderr().isBlank() && StringUtils.isEmpty(output.trim())) {
					throw new SolmeRioException("abaplint failed: " + result);
				}
				return;
			}
			ListMap<String, IndexFinding> reportFindings = new ABAPLintReportReader(
					pathLookupIndex.createLoggingPreloadedLookup()).parseReport(output.substring(jsonStart),
							getContentIndexCache());
			for (Map.Entry<String, List<IndexFinding>> entry : reportFindings.entrySet()) {
				for (IndexFinding finding : entry.getValue()) {
					// Reported issues of rules that are not selected are dropped, matched by the
					// finding's group name.
					if (selectedChecks.contains(finding.getGroupName())) {
						finding.setCodeScopeName(codeScopeName);
						findings.add(entry.getKey(), finding);
					}
				}
			}
		}
	}

	/** Builds the abaplint configuration enabling the selected rules with their options. */
	private ABAPLintConfigurationFile buildConfiguration(Collection<String> selectedChecks,
			CodeScopeName codeScopeName) throws SolmeRioException {
		Map<String, Object> global = new LinkedHashMap<>();
		// The glob covers every file written into the root, which holds only this scope's elements
		// and the configuration.
		global.put("files", "/**/*.*");
		global.put("exclude", new ArrayList<>());
		global.put("noIssues", new ArrayList<>());
		global.put("skipGeneratedGatewayClasses", true);
		global.put("skipGeneratedPersistentClasses", true);
		global.put("skipGeneratedFunctionGroups", true);
		Map<String, Object> syntax = new LinkedHashMap<>();
		String language = defaultLanguage.getValue(codeScopeName);
		// For example, an unset language gives "v740sp08".
		syntax.put("version", StringUtils.isEmpty(language) ? DEFAULT_LANGUAGE_VERSION : language);
		syntax.put("errorNamespace", ".");
		ABAPLintConfigurationFile configuration = new ABAPLintConfigurationFile(global, new ArrayList<>(), syntax,
				new LinkedHashMap<>());
		for (String checkId : selectedChecks) {
			configuration.addRuleWithDefaultOptions(checkId);
		}
		// Options are applied after all rules are added, so hasCheck below can see every selected
		// rule.
		List<ABAPLintConfiguration.AbapLintCheckOption> options = Optional
				.ofNullable(checkOptions.getValue(codeScopeName)).orElse(List.of());
		for (ABAPLintConfiguration.AbapLintCheckOption option : options) {
			// For the option name "keyword_case.style", the check id is "keyword_case" and
			// unprefixCheckOptionId yields the key "style".
			String checkId = ABAPLintConfigurationFileUtils.getCheckIdOfOption(option.optionName());
			// Options of rules that are not selected, and options without a value, are left out of
			// the configuration.
			if (!configuration.hasCheck(checkId) || option.value() == null) {
				continue;
			}
			configuration.addCheckOption(checkId,
					ABAPLintConfigurationFileUtils.unprefixCheckOptionId(checkId, option.optionName()), option.type(),
					option.value());
		}
		return configuration;
	}

	/** Returns the configured abaplint executable. */
	public static String getExecutable() {
		// Without the property, the plain name "abaplint" is started and resolved by the operating
		// system's executable search path.
		return System.getProperty(EXECUTABLE_PROPERTY, "abaplint");
	}
}
