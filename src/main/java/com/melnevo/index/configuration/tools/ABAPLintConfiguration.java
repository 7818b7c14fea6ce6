/*
 * Connects the abaplint tool to project setup. For each project it builds one parallel, expensive
 * trigger for the abaplint findings synchronizer, passing the default ABAP language, the active
 * checks per code scope and the configured option values of those checks. It also registers itself
 * and its default-language option in configuration templates that include both the abaplint tool
 * and ABAP. A single shared instance is created lazily through getInstance.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.findings.abaplint.ABAPLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.jspecify.annotations.NonNull;

public class ABAPLintConfiguration extends ToolConfigurationBase {

	/**
	 * Created on first use in getInstance and then reused; access goes through that synchronized
	 * method.
	 */
	private static ABAPLintConfiguration instance;

	public static final String FINDING_CATEGORY = "abaplint";

	private static final String DESCRIPTIONS_PATH = "abaplint";

	public static final String ABAPLINT_MAPPINGS_TSV = "abaplint/check-mappings.tsv";

	public static final String ABAPLINT_OPTIONS_TSV = "abaplint/check-options.tsv";

	public static final String ABAPLINT_CONFIGURATION_DEFAULT_LANGUAGE_OPTION_NAME = "abaplint default language";

	/**
	 * An empty string is the default for every code scope, and the description states what is used
	 * when no value is given.
	 */
	@ConfigExposed(name = ABAPLINT_CONFIGURATION_DEFAULT_LANGUAGE_OPTION_NAME, description = "The ABAP language version to be used by abaplint. " +
			"If no value is specified, Melnevo will use the SAP system's ABAP version (when using the Melnevo ABAP Connector) or default to v740sp08 (for abapGit repositories).")
	public CodeScopeAware<String> defaultLanguage = CodeScopeAware.defaultCodeScopeWithValue("");

	public ABAPLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ABAPLINT, DESCRIPTIONS_PATH, ABAPLINT_MAPPINGS_TSV, ABAPLINT_OPTIONS_TSV, "");
		// Marks the tool's options as varying by code scope, which configureProjectInternal relies
		// on when it reads option values per scope.
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	/**
	 * synchronized ensures that concurrent first calls build only one instance; a constructor
	 * exception leaves instance null, so a later call tries again.
	 */
	public static synchronized ABAPLintConfiguration getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new ABAPLintConfiguration();
		}
		return instance;
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		super.validateTools();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		var selectedChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		// With no active checks there is nothing to run: the method returns before creating a
		// trigger and also skips the inherited configureProjectInternal.
		if (selectedChecksPerCodeScope == null)
			return;

		// setup trigger
		TriggerBuilder<ABAPLintFindingsSynchronizer> triggerBuilder = TriggerBuilder.ofChangeProcessor(ABAPLintFindingsSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		triggerBuilder.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));
		// Passes the whole per-scope value, so the synchronizer can pick the language for each
		// code scope itself.
		triggerBuilder.setTriggerParameter("default-language", defaultLanguage);
		triggerBuilder.setTriggerParameter("checks", ITriggerParameter.of(selectedChecksPerCodeScope));

		//set check-options
		List<CodeScopeName> codeScopeNames = List.copyOf(selectedChecksPerCodeScope.getCodeScopeNames());
		// Every scope gets an empty list first, so getValue(codeScopeName).add below always finds
		// a list; a scope whose active checks have no options keeps an empty list.
		CodeScopeAware<ArrayList<AbapLintCheckOption>> checkOptions = initializeWithEmptyLists(codeScopeNames);
		for (CodeScopeName codeScopeName : codeScopeNames) {
			for (ConfigOptionDescriptorBase option : getOptionsOfActiveChecks(codeScopeName)) {
				// Each option is read as a string for the current scope and sent together with its
				// name and type, for example one entry per option of each active check.
				String configuredOptionValue = option.retrieveValueAsString(codeScopeName);
				checkOptions.getValue(codeScopeName).add(new AbapLintCheckOption(option.getName(), configuredOptionValue, option.getType()));
			}
		}
		triggerBuilder.setTriggerParameter("check-options", ITriggerParameter.of(checkOptions));
		// The abaplint trigger is created before the inherited configuration runs, and that
		// inherited step happens only on this path.
		proxy.createTrigger(triggerBuilder);
		super.configureProjectInternal(proxy);
	}

	/**
	 * Returns a CodeScopeAware with a fresh, separate list for each given scope; an empty input
	 * gives an object with no scope values.
	 */
	@SuppressWarnings("ALL")
	private static <T> @NonNull CodeScopeAware<ArrayList<T>> initializeWithEmptyLists(@NonNull List<CodeScopeName> codeScopeName) {
		CodeScopeAware<ArrayList<T>> lists = CodeScopeAware.empty();
		for (CodeScopeName codeScope : codeScopeName) {
			lists.setValue(codeScope, new ArrayList<>());
		}
		return lists;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Options are exposed even when the template lacks abaplint or ABAP, but registration
		// below happens only when both are present.
		autoExpose(template.getCodeScope());
		if (tools.contains(EAnalysisTool.ABAPLINT) && languages.contains(ELanguage.ABAP)) {
			template.registerConfiguration(this);
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("defaultLanguage", template.getCodeScope()));
			super.registerQualityIndicators(template, languages, tools);
		}
	}

	/**
	 * One option of an active check as it is serialized into the check-options trigger parameter;
	 * value and type are carried as strings.
	 */
	public record AbapLintCheckOption(@JsonProperty String optionName, @JsonProperty String value,
									  @JsonProperty String type) {
		@JsonProperty
		public String optionName() {
			return optionName;
		}

		@JsonProperty
		public String value() {
			return value;
		}

		@JsonProperty
		public String type() {
			return type;
		}
	}

}
