/*
 * Runs Flake8 over the added and changed Python files, one run for each code scope that has checks
 * selected, and then synchronizes every finding it collected into one partition. For each scope,
 * `analyze` writes that scope's files into a temporary directory and builds the command line from
 * the scope's step parameters. It runs Flake8 there with a tab-separated output format.
 * `parseOutput` then turns each matching output line into a finding, using the directory root to
 * map paths back to uniform paths. The single findings map is created in `execute` and passed
 * down, so findings from all scopes end up in one synchronization.
 */
package com.melnevo.index.findings.flake8;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.Flake8Configuration;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.PythonRunner;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyzes the added and changed Python files with Flake8 (and its plugins) per code scope and stores the findings in
 * the partition {@value #FINDING_PARTITION}.
 */
public class Flake8Synchronizer extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The findings partition. */
	public static final String FINDING_PARTITION = "flake8";

	/** Runs Flake8 as module of the Python interpreter. */
	private static final PythonRunner PYTHON_RUNNER = new PythonRunner("flake8");

	/** The output format: path, line, column, code and text. */
	private static final String OUTPUT_FORMAT = "%(path)s\t%(row)d\t%(col)d\t%(code)s\t%(text)s";

	/**
	 * Splits a line produced by OUTPUT_FORMAT into path, row, column, code and text; e.g.
	 * "pkg/a.py\t3\t80\tE501\tline too long" gives path "pkg/a.py", row 3 and code "E501".
	 */
	private static final Pattern OUTPUT_LINE = Pattern.compile("^(.*)\\t(\\d+)\\t(\\d+)\\t(\\S+)\\t(.*)$");

	/** Flake8 returns 1 if it found problems. */
	private static final int RETURN_CODE_WITH_FINDINGS = 1;

	/**
	 * Selected check ids per code scope; a scope without a value or with an empty collection is
	 * not analyzed at all.
	 */
	@StepParameter("checks")
	private CodeScopeAware<Collection<String>> checks = CodeScopeAware.empty();

	/**
	 * Passed as --max-line-length only when set and not negative, so a negative value leaves
	 * Flake8's default in place.
	 */
	@StepParameter(value = "max-line-length", optional = true)
	private CodeScopeAware<Integer> maxLineLength = CodeScopeAware.empty();

	/**
	 * Mapped to Flake8's --max-doc-length option.
	 */
	@StepParameter(value = "max-doc-line-length", optional = true)
	private CodeScopeAware<Integer> maxDocLineLength = CodeScopeAware.empty();

	@StepParameter(value = "indent-size", optional = true)
	private CodeScopeAware<Integer> indentSize = CodeScopeAware.empty();

	/** Options of the plugins (option name and value) per code scope. */
	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.empty();

	/**
	 * The delta's added or changed keys are grouped by code scope, keeping only Python elements;
	 * synchronizeFindings is still called when nothing changed, with the empty map.
	 */
	@Override
	public void execute() throws Exception {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedPaths.isEmpty()) {
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = AnalysisToolExecutionUtils
					.groupByCodeScope(getContentIndexCache().getValues(changedPaths), EnumSet.of(ELanguage.PYTHON));
			for (Map.Entry<CodeScopeName, List<TokenElementInfo>> entry : elementsByCodeScope.entrySet()) {
				analyze(entry.getKey(), entry.getValue(), findings);
			}
		}
		synchronizeFindings(findings, FINDING_PARTITION);
	}

	private void analyze(CodeScopeName codeScopeName, List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) throws IOException, SolmeRioException {
		// A null value for the scope is treated like an empty selection.
		Collection<String> selectedChecks = Optional.ofNullable(checks.getValue(codeScopeName))
				.orElse(Collections.emptyList());
		if (selectedChecks.isEmpty()) {
			return;
		}
		List<String> codes = new ArrayList<>();
		// Flake8 expects bare codes for --select, so the id prefix is removed here and added back
		// in parseOutput.
		selectedChecks.forEach(check -> codes.add(Flake8Configuration.stripCheckIdPrefix(check)));

		// Parsing happens inside the try block because parseOutput needs the temporary root to
		// turn the reported paths into uniform paths.
		try (TemporaryDirectory directory = AnalysisToolExecutionUtils
				.createTemporaryDirectory(getTempFileFactory(), "flake8")) {
			Path root = directory.getPath();
			AnalysisToolExecutionUtils.writeElements(root, elements);
			List<String> arguments = new ArrayList<>();
			// --isolated makes Flake8 ignore configuration files, so only the options built here
			// apply.
			arguments.add("--isolated");
			arguments.add("--select=" + String.join(",", codes));
			arguments.add("--format=" + OUTPUT_FORMAT);
			addIntegerOption(arguments, "--max-line-length", maxLineLength.getValue(codeScopeName));
			addIntegerOption(arguments, "--max-doc-length", maxDocLineLength.getValue(codeScopeName));
			addIntegerOption(arguments, "--indent-size", indentSize.getValue(codeScopeName));
			// Plugin options are appended as "--name=value"; a leading "--" on the name is
			// stripped first, so both "max-complexity" and "--max-complexity" with value 10 become
			// "--max-complexity=10".
			PairList<String, String> options = checkOptions.getValue(codeScopeName);
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					String name = StringUtils.stripPrefix(options.getFirst(i), "--");
					arguments.add("--" + name + "=" + options.getSecond(i));
				}
			}
			// Flake8 runs in the temporary root, so "." analyzes exactly the written elements.
			arguments.add(".");
			ProcessUtils.ExecutionResult result = runFlake8(new CanonicalFile(root.toFile()), arguments);
			parseOutput(result.getStdout(), root, codeScopeName, findings);
		}
	}

	/**
	 * Exit code 0 means no findings and 1 means findings; both are passed to the runner as
	 * accepted codes.
	 */
	private static ProcessUtils.ExecutionResult runFlake8(CanonicalFile workingDirectory, List<String> arguments)
			throws IOException {
		return PYTHON_RUNNER.exec(workingDirectory, Set.of(0, RETURN_CODE_WITH_FINDINGS),
				arguments.toArray(new String[0]));
	}

	/**
	 * E.g. value 120 adds "--max-line-length=120"; null or -1 adds nothing.
	 */
	private static void addIntegerOption(List<String> arguments, String option, Integer value) {
		if (value != null && value >= 0) {
			arguments.add(option + "=" + value);
		}
	}

	private static void parseOutput(String output, Path root, CodeScopeName codeScopeName,
			ListMap<String, IndexFinding> findings) {
		for (String line : StringUtils.splitLinesAsList(output)) {
			Matcher matcher = OUTPUT_LINE.matcher(line);
			// Lines not in the expected format are skipped; only non-blank ones are logged, at
			// debug level.
			if (!matcher.matches()) {
				if (!line.isBlank()) {
					LOGGER.debug("Ignoring Flake8 output line: {}", line);
				}
				continue;
			}
			// Findings for paths that cannot be mapped back to a uniform path are dropped.
			Optional<String> uniformPath = AnalysisToolExecutionUtils.toUniformPath(root, matcher.group(1));
			if (uniformPath.isEmpty()) {
				continue;
			}
			int lineNumber = Math.max(1, Integer.parseInt(matcher.group(2)));
			String checkId = Flake8Configuration.addCheckIdPrefix(matcher.group(4));
			// The region covers only the reported row, with offsets -1; the text is trimmed.
			IndexFinding finding = new IndexFinding(checkId, Flake8Configuration.FINDING_CATEGORY,
					matcher.group(5).trim(), new TextRegionLocation(uniformPath.get(), -1, -1, lineNumber, lineNumber));
			// Stores the code scope on the finding, since all scopes share one findings map.
			finding.setCodeScopeName(codeScopeName);
			IndexFindingUtils.setGuidelineMapping(finding, checkId, ELanguage.PYTHON);
			findings.add(uniformPath.get(), finding);
		}
	}

	/** Verifies that Flake8 can be run and has the version Melnevo's check mappings were made for. */
	public static void verifyFlake8Version() throws SolmeRioException {
		String versionOutput;
		try {
			// If this call fails, the Python executable is verified before Flake8 itself is
			// reported as not runnable.
			versionOutput = PYTHON_RUNNER.executeVersionInfoRaw();
		} catch (IOException e) {
			PythonRunner.verifyPythonExecutable();
			throw new SolmeRioException("Could not run Flake8. Ensure that Flake8 is installed for Python 3.", e);
		}
		// Without the expected-version resource, the version check is skipped.
		Optional<Resource> expectedVersionResource = Resource.asOptional(Flake8Configuration.class,
				Flake8Configuration.EXPECTED_VERSION_FILE);
		if (expectedVersionResource.isEmpty()) {
			return;
		}
		String expectedVersion = expectedVersionResource.get().getContent().trim();
		// The installed version is the first space-separated token of the trimmed version output.
		String installedVersion = StringUtils.getFirstPart(versionOutput.trim(), " ");
		// An empty expected-version resource also disables the comparison.
		if (!expectedVersion.isEmpty() && !expectedVersion.equals(installedVersion)) {
			throw new SolmeRioException("Incompatible Flake8 version detected. Required version: " + expectedVersion
					+ " Detected version: " + installedVersion);
		}
	}
}
