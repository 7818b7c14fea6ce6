/*
 * Runs PSScriptAnalyzer over the PowerShell files among the added or changed content and
 * synchronizes what it reports into the partition. execute reads the changed paths, fetches their
 * cached elements, keeps only PowerShell ones grouped by code scope, then flattens the groups into
 * one list for a single runner call inside a temporary directory. The per-scope checks and options
 * go to the runner as code-scope-aware values. A separate static method compares the installed
 * tool version against an optional version resource.
 */
package com.melnevo.index.findings.powershellscriptanalyzer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.tools.PowerShellScriptAnalyzerConfiguration;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyzes the added and changed PowerShell scripts with PSScriptAnalyzer and stores the findings in the partition
 * {@value #FINDING_PARTITION}.
 */
public class PowerShellScriptAnalyzerSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** The findings partition. */
	public static final String FINDING_PARTITION = "powershell-script-analyzer";

	/** The expected version of PSScriptAnalyzer (resource relative to the configuration). */
	private static final String VERSION_FILE = "powershellscriptanalyzer/version.txt";

	/**
	 * Per-code-scope list of checks; it is passed unchanged to the runner.
	 */
	@StepParameter("checks")
	private CodeScopeAware<List<String>> checks = CodeScopeAware.empty();

	/**
	 * Optional per-scope option pairs; execute converts them to a map per scope with
	 * PairList::toMap before building the runner.
	 */
	@StepParameter(value = "check-options", optional = true)
	private CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.empty();

	@Override
	public void execute() throws Exception {
		// Starts empty so that synchronizeFindings is still called when nothing changed or no
		// changed file is PowerShell.
		ListMap<String, IndexFinding> findings = new ListMap<>();
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedPaths.isEmpty()) {
			// The grouping here only filters by language; the scope keys are dropped when the
			// lists are merged below.
			Map<CodeScopeName, List<TokenElementInfo>> elementsByCodeScope = AnalysisToolExecutionUtils
					.groupByCodeScope(getContentIndexCache().getValues(changedPaths), EnumSet.of(ELanguage.POWERSHELL));
			List<TokenElementInfo> elements = new ArrayList<>();
			elementsByCodeScope.values().forEach(elements::addAll);
			if (!elements.isEmpty()) {
				PowerShellScriptAnalyzerRunner runner = new PowerShellScriptAnalyzerRunner(
						checkOptions.map(PairList::toMap));
				// try-with-resources closes the temporary directory even when the runner throws.
				try (TemporaryDirectory directory = AnalysisToolExecutionUtils
						.createTemporaryDirectory(getTempFileFactory(), "psscriptanalyzer")) {
					findings = runner.prepareAndRunPowerShellScriptAnalyzer(elements,
							new CanonicalFile(directory.getPath().toFile()), checks, false);
				}
			}
		}
		synchronizeFindings(findings, FINDING_PARTITION);
	}

	/** Verifies that PSScriptAnalyzer can be run and has the expected version (if one is given). */
	public static void verifyPowerShellScriptAnalyzerVersion() throws SolmeRioException {
		// The installed version is queried before the resource lookup, so the tool is run even
		// when no version file exists.
		String installedVersion = PowerShellScriptAnalyzerRunner.determineVersion();
		Optional<Resource> versionResource = Resource.asOptional(PowerShellScriptAnalyzerConfiguration.class,
				VERSION_FILE);
		if (versionResource.isEmpty()) {
			return;
		}
		String expectedVersion = versionResource.get().getContent().trim();
		// Prefix match: expected "1.21" accepts installed "1.21.0"; an empty or blank version file
		// disables the check.
		if (!expectedVersion.isEmpty() && !installedVersion.startsWith(expectedVersion)) {
			throw new SolmeRioException("Incompatible PSScriptAnalyzer version detected. Required version: "
					+ expectedVersion + " Detected version: " + installedVersion);
		}
	}
}
