/*
 * Configures PowerShellScriptAnalyzer by reading check mappings and options from TSV resources
 * under "powershellscriptanalyzer". Every check is assigned to PowerShell, and each option's
 * readable name is prefixed with its check's readable name. At project creation, if checks are
 * active, a parallel change-processor trigger for PowerShellScriptAnalyzerSynchronizer is created.
 * It receives the selected checks and, per code scope, the option values that are not empty. Tool
 * validation delegates to the synchronizer's version verification and rewraps its failure.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.CodeScopeAwareObjectBuilder;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerSynchronizer;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for Microsoft's PowerShellScriptAnalyzer.
 */
public class PowerShellScriptAnalyzerConfiguration extends ToolConfigurationBase {

	/**
	 * Category identifier used for all PS findings.
	 */
	public static final String FINDING_CATEGORY = "PowerShellScriptAnalyzer";

	private static final String MAPPINGS_TSV_FILE = "powershellscriptanalyzer/check-mappings.tsv";
	/**
	 * Always used for options, whatever path readOptions receives.
	 */
	private static final String POWERSHELL_SCRIPT_ANALYZER_OPTIONS_TSV = "powershellscriptanalyzer/check-options.tsv";

	/**
	 * Path of the file containing the expected PowerShellScriptAnalyzer version.
	 */
	public static final String EXPECTED_VERSION_FILE = "powershellscriptanalyzer/version.txt";

	/**
	 * Description files are looked up here by check id with its "PS" prefix removed.
	 */
	private static final String DESCRIPTIONS_DIRECTORY = "powershellscriptanalyzer";

	/**
	 * Creates a new configuration instance.
	 */
	public PowerShellScriptAnalyzerConfiguration() throws ProjectConfigurationException {
		// Both TSV resources are named explicitly, and null is passed as the final argument.
		super(EAnalysisTool.POWERSHELL_SCRIPT_ANALYZER, FINDING_CATEGORY, MAPPINGS_TSV_FILE,
				POWERSHELL_SCRIPT_ANALYZER_OPTIONS_TSV, null);

		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String checkId) {
		// A check id such as "PSFoo" looks up the description under "Foo".
		String checkDescription = getDescriptionFromPath(StringUtils.stripPrefix(checkId, "PS"), DESCRIPTIONS_DIRECTORY);
		// A missing or empty description is replaced by a sentence naming the full id, prefix
		// included.
		if (StringUtils.isEmpty(checkDescription)) {
			checkDescription = "No description provided for check " + checkId + " by the PowerShellScriptAnalyzer project.";
		}
		return checkDescription;
	}

	/**
	 * Reads the options and then renames each one for display, using the check mappings TSV to
	 * find each check's readable name.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Multimap<String, ToolCheckOption> readOptions(String optionsFilePath) {

		// Throws away the path passed
		Multimap<String, ToolCheckOption> optionsMap = super.readOptions(POWERSHELL_SCRIPT_ANALYZER_OPTIONS_TSV);

		Resource checkMappingsResource = Resource.of(getClass(), MAPPINGS_TSV_FILE);
		Map<String, CheckMapping> checkMappingsMap = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				checkMappingsResource);

		for (Map.Entry<String, Collection<ToolCheckOption>> entry : optionsMap.asMap().entrySet()) {
			String checkId = entry.getKey();
			Collection<ToolCheckOption> options = entry.getValue();

			// Every check id in the options TSV needs an entry in the mappings TSV here.
			String readableCheckName = checkMappingsMap.get(checkId).getReadableCheckName();

			for (ToolCheckOption o : options) {
				// The option name is split into parts by CompoundBreaker and rejoined with spaces,
				// giving the displayed form "<check name>: <option name>".
				String readableOptionName = StringUtils.concat(CompoundBreaker.breakCompound(
						o.getReadableName(), false), " ");

				o.setDescription(o.getDescription());
				o.setReadableName(readableCheckName + ": " + readableOptionName);
			}
		}

		return optionsMap;
	}

	@Override
	public Set<ELanguage> determineLanguages(String checkName) {
		// Ignores the check name, because every check of this tool applies to PowerShell.
		return Collections.singleton(ELanguage.POWERSHELL);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> selectedChecks = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		if (selectedChecks == null) {
			// PowerShellScriptAnalyzer is not enabled.
			return;
		}
		TriggerBuilder<PowerShellScriptAnalyzerSynchronizer> trigger = TriggerBuilder.ofChangeProcessor(
				PowerShellScriptAnalyzerSynchronizer.class).withConcurrency(ETriggerConcurrency.PARALLEL);
		trigger.setTriggerParameter("checks", ITriggerParameter.of(selectedChecks));
		// Option values are gathered only for the code scopes that appear in the selected checks.
		trigger.setTriggerParameter("check-options", ITriggerParameter.of(extractCheckOptions(selectedChecks)));

		proxy.createTrigger(trigger);
		super.configureProjectInternal(proxy);
	}

	private CodeScopeAware<PairList<String, String>> extractCheckOptions(
			CodeScopeAware<Collection<String>> selectedChecks) {

		// Code scopes that never receive contents fall back to this empty pair list.
		CodeScopeAwareObjectBuilder<PairList<String, String>> codeScopeAwareBuilder =
				new CodeScopeAwareObjectBuilder<>(PairList.emptyPairList());
		for (CodeScopeName codeScopeName : selectedChecks.getCodeScopeNames()) {
			PairList<String, String> checkOptions = new PairList<>();
			// Reads the option values held by the inherited valueByOptionsId for this code scope.
			for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName).entrySet()) {
				Object value = entry.getValue();
				// Both null values and values whose string form is empty are skipped and never
				// reach the trigger.
				if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
					// ignore empty values
					continue;
				}

				// Keeps only the text after the last "#", so a key "a#b" becomes option "b".
				String optionName = StringUtils.getLastPart(entry.getKey(), "#");
				checkOptions.add(optionName, String.valueOf(value));

				// A scope whose values are all empty never reaches this call and keeps the
				// builder's empty default.
				codeScopeAwareBuilder.setContents(codeScopeName, checkOptions);
			}
		}

		return codeScopeAwareBuilder.build();
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Any failure of the version check is rethrown as a ProjectConfigurationException.
			PowerShellScriptAnalyzerSynchronizer.verifyPowerShellScriptAnalyzerVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}
}
