/*
 * Configures golangci-lint from bundled check-mapping and check-option TSV files and reads
 * descriptions from the golangci-lint directory. registerQualityIndicators registers the
 * configuration only when the tool is selected. configureProjectInternal builds one parallel,
 * expensive-cost GoLangCILintSynchronizer trigger. The trigger carries the active checks and, per
 * code scope, three index-aligned lists of option names, types and values. validateTools wraps
 * installation-check failures in ProjectConfigurationException.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.findings.golangcilint.GoLangCILintException;
import com.melnevo.index.findings.golangcilint.GoLangCILintRunner;
import com.melnevo.index.findings.golangcilint.GoLangCILintSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Melnevo tool configuration for the Go <i>CI Lint</i> linter (*.go).
 */
public class GoLangCILintConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "golangci-lint";
	private static final String DESCRIPTIONS_PATH = "golangci-lint";
	public static final String CHECK_MAPPINGS_TSV = "golangci-lint/check-mappings.tsv";
	public static final String CHECK_OPTIONS_TSV = "golangci-lint/check-options.tsv";

	/** Creates a {@link GoLangCILintConfiguration}. */
	public GoLangCILintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.GOLANG_CI_LINT, FINDING_CATEGORY, CHECK_MAPPINGS_TSV,
				CHECK_OPTIONS_TSV, null);
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		if (!tools.contains(EAnalysisTool.GOLANG_CI_LINT)) {
			return;
		}
		// The configuration is registered before the base class registration runs.
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// Null means there is no active-check information; both the trigger and the base class
		// configuration are then skipped.
		if (activeChecksPerCodeScope == null) {
			return;
		}

		TriggerBuilder<GoLangCILintSynchronizer> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(GoLangCILintSynchronizer.class).withConcurrency(ETriggerConcurrency.PARALLEL);
		// Marks the trigger as expensive for the scheduler.
		triggerBuilder.configureScheduling((config) ->
				config.setCost(ETriggerCost.EXPENSIVE)
		);
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);

		// The three maps are filled in lockstep: for each scope, position i in each list describes
		// the same option.
		CodeScopeAware<Collection<String>> checkOptionsPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> checkOptionsTypesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> checkOptionsValuesPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			List<String> selectedOptions = new ArrayList<>();
			List<String> checkOptionTypes = new ArrayList<>();
			List<String> checkOptionValues = new ArrayList<>();

			// Only options of checks active in this scope are considered, and they are appended to
			// the three fresh lists.
			collectOptionsTypesAndValues(codeScopeName, getOptionsOfActiveChecks(codeScopeName),
					selectedOptions, checkOptionTypes, checkOptionValues);

			checkOptionsPerCodeScope.setValue(codeScopeName, selectedOptions);
			checkOptionsTypesPerCodeScope.setValue(codeScopeName, checkOptionTypes);
			checkOptionsValuesPerCodeScope.setValue(codeScopeName, checkOptionValues);
		}

		triggerBuilder.setTriggerParameter("check-options", checkOptionsPerCodeScope);
		triggerBuilder.setTriggerParameter("check-option-types", checkOptionsTypesPerCodeScope);
		triggerBuilder.setTriggerParameter("check-option-values", checkOptionsValuesPerCodeScope);
		proxy.createTrigger(triggerBuilder);

		super.configureProjectInternal(proxy);
	}

	/**
	 * Appends one entry to each list for every option with a non-empty value in the given scope,
	 * which keeps the lists the same length. Example: option A with value "5" and option B with an
	 * empty value yield [A], [A's type] and ["5"]; B appears in none of them.
	 */
	private static void collectOptionsTypesAndValues(CodeScopeName codeScopeName,
			List<ConfigOptionDescriptorBase> options, List<String> selectedOptions,
			List<String> checkOptionTypes, List<String> checkOptionValues) {
		for (ConfigOptionDescriptorBase option : options) {
			String value = option.retrieveValueAsString(codeScopeName);
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			selectedOptions.add(option.getName());
			checkOptionTypes.add(option.getType());
			checkOptionValues.add(value);
		}
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			GoLangCILintRunner.verifyLinterInstallation();
		} catch (GoLangCILintException e) {
			throw new ProjectConfigurationException("Could not validate GoLangCILint configuration", e);
		}
	}

}
