/*
 * Runs PSScriptAnalyzer through PowerShell and collects its findings by uniform path.
 * prepareAndRunPowerShellScriptAnalyzer groups the elements by code scope and skips scopes that
 * have no selected rules. For each remaining scope it writes the code, a settings file from
 * buildSettings and a run script into a numbered directory, then runs the script and passes stdout
 * to parseResults. toPowerShellValue and quote turn option strings into PowerShell literals, and
 * checkOptions is the instance's only field, read once per scope. determineVersion runs its own
 * separate PowerShell call.
 */
package com.melnevo.index.findings.powershellscriptanalyzer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.PowerShellScriptAnalyzerConfiguration;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import tools.jackson.databind.JsonNode;

/**
 * Runs PSScriptAnalyzer (via PowerShell) on PowerShell scripts. Per code scope, the scripts are written into a
 * directory together with a settings file (.psd1) that includes the selected rules and their options, and a script
 * that runs the analysis and prints the results as JSON.
 */
public class PowerShellScriptAnalyzerRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** JVM property naming the PowerShell executable. */
	public static final String POWERSHELL_EXECUTABLE_PROPERTY = "com.melnevo.powershell-exe";

	private static final String SETTINGS_FILE_NAME = "PSScriptAnalyzerSettings.psd1";

	private static final String RUN_SCRIPT_FILE_NAME = "RunPSScriptAnalyzer.ps1";

	/**
	 * Holds the full command line joined with spaces; it is written in dry runs too.
	 */
	private static final String COMMAND_FILE_NAME = "PowerShellScriptAnalyzerCommand.txt";

	/** The options of the rules per code scope: "Rule.Setting" (or a global "Setting") to value. */
	private final CodeScopeAware<Map<String, String>> checkOptions;

	public PowerShellScriptAnalyzerRunner(CodeScopeAware<Map<String, String>> checkOptions) {
		this.checkOptions = checkOptions;
	}

	/** Returns the configured PowerShell executable. */
	public static String getPowerShellExecutable() {
		// Falls back to "pwsh" when the property is not set.
		return System.getProperty(POWERSHELL_EXECUTABLE_PROPERTY, "pwsh");
	}

	/**
	 * Analyzes the scripts and returns the findings by uniform path.
	 *
	 * @param dryRun
	 *            if true, the setup is only written into the directory (including a file with the command to run).
	 */
	public ListMap<String, IndexFinding> prepareAndRunPowerShellScriptAnalyzer(
			List<? extends BasicTokenElementInfo> elements, CanonicalFile directory,
			CodeScopeAware<List<String>> selectedChecks, boolean dryRun) throws IOException, SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// A TreeMap orders scopes by CodeScopeName's natural order, which decides which scope gets
		// "scope0", "scope1" and so on.
		Map<CodeScopeName, List<BasicTokenElementInfo>> elementsByCodeScope = new TreeMap<>();
		for (BasicTokenElementInfo element : elements) {
			elementsByCodeScope.computeIfAbsent(CodeScopeDetail.getCodeScopeNameFromTokenElement(element),
					scope -> new ArrayList<>()).add(element);
		}
		// Incremented only for scopes that have rules, so the directory numbers have no gaps even
		// when scopes are skipped.
		int index = 0;
		for (Map.Entry<CodeScopeName, List<BasicTokenElementInfo>> entry : elementsByCodeScope.entrySet()) {
			CodeScopeName codeScopeName = entry.getKey();
			// A scope with no selection is treated like an empty rule list, so nothing is written
			// or run for it.
			List<String> rules = Optional.ofNullable(selectedChecks.getValue(codeScopeName))
					.orElse(Collections.emptyList());
			if (rules.isEmpty()) {
				continue;
			}
			Path scopeDirectory = directory.toPath().resolve("scope" + index++);
			Path codeDirectory = scopeDirectory.resolve("code");
			AnalysisToolExecutionUtils.writeElements(codeDirectory, entry.getValue());
			Path settingsFile = scopeDirectory.resolve(SETTINGS_FILE_NAME);
			// Without options for the scope, the settings hold only IncludeRules.
			FileSystemUtils.writeFileUTF8(settingsFile, buildSettings(rules,
					Optional.ofNullable(checkOptions.getValue(codeScopeName)).orElse(Map.of())));
			Path runScript = scopeDirectory.resolve(RUN_SCRIPT_FILE_NAME);
			FileSystemUtils.writeFileUTF8(runScript, buildRunScript(codeDirectory, settingsFile));
			List<String> command = List.of(getPowerShellExecutable(), "-NoProfile", "-NonInteractive",
					"-ExecutionPolicy", "Bypass", "-File", runScript.toString());
			FileSystemUtils.writeFileUTF8(scopeDirectory.resolve(COMMAND_FILE_NAME), String.join(" ", command));
			// In a dry run every file is written but nothing is executed, so no findings are added
			// for this scope.
			if (dryRun) {
				continue;
			}
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command));
			// A nonzero exit throws, which stops the loop; findings gathered for earlier scopes
			// are not returned.
			if (result.getReturnCode() != 0) {
				throw new SolmeRioException("PSScriptAnalyzer failed: " + result);
			}
			parseResults(result.getStdout(), codeDirectory, codeScopeName, findings);
		}
		return findings;
	}

	/** Builds the settings (PowerShell data file) selecting the rules and configuring their options. */
	static String buildSettings(List<String> rules, Map<String, String> options) {
		// Example: rules [A, B] with options {"A.Max": "3", "Severity": "[Error]"} give
		// IncludeRules = @('A', 'B'), a line Severity = @('Error'), and a Rules block with A = @{
		// Enable = $true; Max = 3 }.
		StringBuilder settings = new StringBuilder("@{\n");
		settings.append("    IncludeRules = @(");
		for (int i = 0; i < rules.size(); i++) {
			settings.append(i == 0 ? "" : ", ").append(quote(rules.get(i)));
		}
		settings.append(")\n");
		Map<String, Map<String, String>> settingsByRule = new TreeMap<>();
		for (Map.Entry<String, String> option : options.entrySet()) {
			// Only the first dot splits the key, so "A.B.C" becomes setting "B.C" of rule A; a key
			// that starts with a dot matches neither branch and is dropped.
			int dot = option.getKey().indexOf('.');
			if (dot > 0) {
				settingsByRule.computeIfAbsent(option.getKey().substring(0, dot), rule -> new TreeMap<>())
						.put(option.getKey().substring(dot + 1), option.getValue());
			} else if (dot < 0) {
				// Global settings are written in the options map's iteration order, before the
				// Rules block, with the key unquoted.
				settings.append("    ").append(option.getKey()).append(" = ")
						.append(toPowerShellValue(option.getValue())).append('\n');
			}
		}
		if (!settingsByRule.isEmpty()) {
			settings.append("    Rules = @{\n");
			for (Map.Entry<String, Map<String, String>> rule : settingsByRule.entrySet()) {
				settings.append("        ").append(rule.getKey()).append(" = @{\n");
				// Each rule that has at least one option is switched on explicitly next to its
				// settings.
				settings.append("            Enable = $true\n");
				for (Map.Entry<String, String> setting : rule.getValue().entrySet()) {
					settings.append("            ").append(setting.getKey()).append(" = ")
							.append(toPowerShellValue(setting.getValue())).append('\n');
				}
				settings.append("        }\n");
			}
			settings.append("    }\n");
		}
		settings.append("}\n");
		return settings.toString();
	}

	private static String buildRunScript(Path codeDirectory, Path settingsFile) {
		// With the 'Stop' preference, a failed import or analysis ends the script instead of
		// continuing. Wrapping the results in @() keeps the JSON an array even for a single
		// result. Only the fields that parseResults reads are emitted.
		return "$ErrorActionPreference = 'Stop'\n" + "Import-Module PSScriptAnalyzer\n"
				+ "$results = @(Invoke-ScriptAnalyzer -Path " + quote(codeDirectory.toString())
				+ " -Recurse -Settings " + quote(settingsFile.toString()) + ")\n"
				+ "ConvertTo-Json -Depth 3 -InputObject @($results | ForEach-Object { [pscustomobject]@{ "
				+ "RuleName = $_.RuleName; Message = $_.Message; ScriptPath = $_.ScriptPath; "
				+ "Line = $_.Extent.StartLineNumber; EndLine = $_.Extent.EndLineNumber } })\n";
	}

	private static void parseResults(String output, Path codeDirectory, CodeScopeName codeScopeName,
			ListMap<String, IndexFinding> findings) throws SolmeRioException {
		// Any text printed before the array is skipped; output with no '[' adds no findings.
		int jsonStart = output.indexOf('[');
		if (jsonStart < 0) {
			return;
		}
		JsonNode results;
		try {
			results = JsonUtils.deserializeFromJson(output.substring(jsonStart));
		} catch (JsonSerializationException e) {
			throw new SolmeRioException("Could not parse the results of PSScriptAnalyzer.", e);
		}
		for (JsonNode result : results) {
			// The script path is mapped back to a uniform path relative to the code directory, and
			// results that cannot be mapped are only logged at debug level.
			Optional<String> uniformPath = AnalysisToolExecutionUtils.toUniformPath(codeDirectory,
					result.path("ScriptPath").asString());
			if (uniformPath.isEmpty()) {
				LOGGER.debug("Ignoring PSScriptAnalyzer result outside of the analyzed files: {}", result);
				continue;
			}
			String ruleName = result.path("RuleName").asString();
			int line = Math.max(1, result.path("Line").asInt());
			int endLine = Math.max(line, result.path("EndLine").asInt(line));
			IndexFinding finding = new IndexFinding(ruleName, PowerShellScriptAnalyzerConfiguration.FINDING_CATEGORY,
					result.path("Message").asString(), new TextRegionLocation(uniformPath.get(), -1, -1, line, endLine));
			finding.setCodeScopeName(codeScopeName);
			IndexFindingUtils.setGuidelineMapping(finding, ruleName, ELanguage.POWERSHELL);
			findings.add(uniformPath.get(), finding);
		}
	}

	private static String toPowerShellValue(String value) {
		String trimmed = value.trim();
		// "True" or "FALSE" become $true or $false, an optional minus followed by digits stays
		// unquoted, "[a, ,b]" becomes @('a', 'b') with blank items dropped, and anything else,
		// such as "3.5", is quoted using the untrimmed value.
		if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
			return "$" + trimmed.toLowerCase();
		}
		if (trimmed.matches("-?\\d+")) {
			return trimmed;
		}
		if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
			List<String> items = new ArrayList<>();
			for (String item : trimmed.substring(1, trimmed.length() - 1).split(",")) {
				if (!item.isBlank()) {
					items.add(quote(item.trim()));
				}
			}
			return "@(" + String.join(", ", items) + ")";
		}
		return quote(value);
	}

	private static String quote(String value) {
		// Doubling a single quote is how a PowerShell single-quoted string escapes it, so "it's"
		// becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	/** Returns the installed version of PSScriptAnalyzer (e.g. "1.22.0"). */
	public static String determineVersion() throws SolmeRioException {
		// Picks the highest installed version when several are available.
		List<String> command = List.of(getPowerShellExecutable(), "-NoProfile", "-NonInteractive", "-Command",
				"(Get-Module -ListAvailable PSScriptAnalyzer | Sort-Object Version -Descending | Select-Object -First 1).Version.ToString()");
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(command));
			String version = result.getStdout().trim();
			// A nonzero exit and empty output both count as failure.
			if (result.getReturnCode() != 0 || version.isEmpty()) {
				throw new SolmeRioException("Could not determine the version of PSScriptAnalyzer: " + result);
			}
			return version;
		} catch (IOException e) {
			// Failing to run the process is rethrown with a hint naming the JVM property that
			// selects the executable.
			throw new SolmeRioException("Could not run PowerShell (" + getPowerShellExecutable()
					+ "). Ensure that PowerShell and PSScriptAnalyzer are installed or configure PowerShell with -D"
					+ POWERSHELL_EXECUTABLE_PROPERTY + ".", e);
		}
	}
}
