/*
 * Configures SwiftLint as an external analysis tool. The constructor passes the check-mapping and
 * check-option TSV paths to the base class, and registration adds this configuration to the
 * template before the inherited quality-indicator registration runs. Project configuration builds
 * one parallel change-processor trigger for SwiftLintRunner. That trigger carries the active
 * checks per code scope and three per-scope lists of option names, values and types, filled in
 * step so that the same index in each list describes one option. Tool validation runs the
 * swiftlint program and accepts it only on exit code 0.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.swiftlint.SwiftLintRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.io.ProcessUtils;

/** An external tool configuration for SwiftLint. */
public class SwiftLintConfiguration extends ToolConfigurationBase {

	/**
	 * Shared prefix of both TSV resource paths, so the mappings resolve to
	 * "message/swiftlint/check-mappings.tsv".
	 */
	private static final String RESOURCE_BASE_PATH = "message/swiftlint/";

	/** Path to the check mappings resource. */
	public static final String SWIFTLINT_MAPPINGS_TSV = RESOURCE_BASE_PATH + "check-mappings.tsv";

	/** Path to the check options resource. */
	public static final String SWIFTLINT_OPTIONS_TSV = RESOURCE_BASE_PATH + "check-options.tsv";

	private static final String DESCRIPTIONS_PATH = "swiftlint";

	/** Constructor. */
	public SwiftLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SWIFT_LINT, "swiftlint", SWIFTLINT_MAPPINGS_TSV, SWIFTLINT_OPTIONS_TSV,
				"");
		declareCodeScopeAware();
	}

	protected String getDescription(String ruleKey) {
		return getDescriptionFromPath(ruleKey, DESCRIPTIONS_PATH);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> usedLanguages,
										  Set<EAnalysisTool> usedAnalysisTools) throws ProjectConfigurationException {
		// This configuration is registered on the template first, and then the base class
		// registers its quality indicators.
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, usedLanguages, usedAnalysisTools);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope =
				getActiveCheckPerCodeScope(proxy.getCodeScopeNames());

		// A null result returns before any trigger is created, and it also skips the base class's
		// configureProjectInternal call at the end.
		if(activeChecksPerCodeScope == null) {
			// no active checks
			return;
		}

		TriggerBuilder<SwiftLintRunner> triggerBuilder = TriggerBuilder.ofChangeProcessor(SwiftLintRunner.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		triggerBuilder.setTriggerParameter("checks",
				ITriggerParameter.of(activeChecksPerCodeScope));

		// Option parameters are added after the "checks" parameter and before createTrigger, so
		// the trigger is created with all four parameters set.
		configureOptions(activeChecksPerCodeScope, triggerBuilder);

		proxy.createTrigger(triggerBuilder);

		super.configureProjectInternal(proxy);
	}

	private void configureOptions(CodeScopeAware<Collection<String>> activeChecksPerCodeScope,
								  TriggerBuilder<SwiftLintRunner> triggerBuilder) {
		var configuredOptionNamesPerCodeScope = CodeScopeAware.<List<String>>empty();
		var optionValuesPerCodeScope = CodeScopeAware.<List<String>>empty();
		var optionTypesPerCodeScope = CodeScopeAware.<List<String>>empty();
		// Every code scope that has active checks gets three fresh lists, even when it has no
		// options, so each scope appears in all three parameters.
		for (CodeScopeName name : activeChecksPerCodeScope.getCodeScopeNames()) {
			configuredOptionNamesPerCodeScope.setValue(name, new ArrayList<>());
			optionValuesPerCodeScope.setValue(name, new ArrayList<>());
			optionTypesPerCodeScope.setValue(name, new ArrayList<>());
			Collection<ConfigOptionDescriptorBase> activeOptions = getOptionsOfActiveChecks(name);
			for (ConfigOptionDescriptorBase option : activeOptions) {
				// Each option appends exactly one entry to each of the three lists, which keeps
				// the name, value and type at matching indices.
				configureOption(option, configuredOptionNamesPerCodeScope.getValue(name),
						optionValuesPerCodeScope.getValue(name), optionTypesPerCodeScope.getValue(name), name);
			}
		}
		triggerBuilder.setTriggerParameter("check-options",
				ITriggerParameter.of(configuredOptionNamesPerCodeScope));
		triggerBuilder.setTriggerParameter("check-option-values",
				ITriggerParameter.of(optionValuesPerCodeScope));
		triggerBuilder.setTriggerParameter("check-option-types",
				ITriggerParameter.of(optionTypesPerCodeScope));
	}

	private static void configureOption(ConfigOptionDescriptorBase option,
										Collection<String> configuredOptionNames, Collection<String> optionValues,
										Collection<String> optionTypes, CodeScopeName name) {
		configuredOptionNames.add(option.getName());
		// The value is retrieved for this specific code scope, so the same option can carry
		// different values in different scopes.
		optionValues.add(option.retrieveValueAsString(name));

		String optionDataType = option.getType();
		// Only lists of a non-String element type get a qualified type. For example, a List with
		// collection type "Integer" becomes "List:Integer", while a List of String or with a null
		// collection type stays "List". Other types pass through unchanged.
		if ("List".equals(optionDataType)) {
			String collectionType = option.getCollectionType();
			if (collectionType != null && !"String".equals(collectionType)) {
				optionDataType = "List:" + collectionType;
			}
		}
		optionTypes.add(optionDataType);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		checkSwiftLintAvailable();
	}

	private static void checkSwiftLintAvailable() throws ProjectConfigurationException {
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate =
				result -> result.getReturnCode() == 0;
		AnalysisToolsConfigurationUtils.checkProgramAvailability("swiftlint", availabilityPredicate, true);
	}

}
