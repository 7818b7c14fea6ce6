/*
 * Turns SonarLint rules into Melnevo checks and configures how a project runs SonarLint.
 * Descriptions come from Markdown files named after the rule id, and languages come from
 * SonarLintMessageManager. Configuring a project first fetches the active checks per code scope. A
 * feature toggle then chooses between one parallel analysis step and a push/pull pair backed by a
 * sessions project index. The checks, per-scope option ids and values, and the Java source level
 * are passed as trigger parameters. Validation additionally demands a recent enough Node.js on the
 * PATH, but only if a JavaScript or TypeScript rule is active.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintAnalysisStep;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisPull;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisPush;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisSessionsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * Configuration for the SonarLint integration to Melnevo.
 */
public class SonarLintConfiguration extends ToolConfigurationBase {

	/** The Melnevo category for SonarLint findings. */
	public static final String FINDING_CATEGORY = "sonarlint";

	/**
	 * Path to the mappings file from SonarLint rule ids to names and exclude
	 * patterns.
	 */
	public static final String SONARLINT_MAPPINGS_TSV = "message/sonarlint/check-mappings.tsv";

	/** Path to the mappings file containing available rule options. */
	public static final String SONARLINT_OPTIONS_TSV = "message/sonarlint/check-options.tsv";

	/**
	 * Folder under which the inherited getDescriptionFromPath looks up the per-rule description
	 * files.
	 */
	private static final String DESCRIPTIONS_PATH = "sonarlint";

	/**
	 * Per code scope; it defaults to the empty string in the default scope and is forwarded
	 * unchanged as the "java-source-level" trigger parameter.
	 */
	@ConfigExposed(name = "SonarLint Java Source Level", description = "The Java source code level to be used for the analysis with SonarLint. Format: 1.X or X for Java X, e.g. 1.8, or 8. More information can be found at https://docs.sonarqube.org/latest/analysis/languages/java/#header-4", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<String> javaSourceLevel = CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * Creates the default configuration.
	 */
	public SonarLintConfiguration() throws ProjectConfigurationException, IllegalArgumentException {
		// Unlike Semgrep, an options TSV is supplied, which feeds the option values later read in
		// addSonarLintAnalysisParameters.
		super(EAnalysisTool.SONAR_LINT, FINDING_CATEGORY, SONARLINT_MAPPINGS_TSV, SONARLINT_OPTIONS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// A null result means every check is inactive, so no triggers, index or inherited
		// configuration are created.
		if (activeChecksPerCodeScope == null) {
			// early return if all checks are inactive
			return;
		}
		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProjectInternal(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		super.validateTools();

		Set<String> checkIds = getActiveFindingGroupNamesForAllCodeScopes();
		// Only rule ids with the "javascript:S" or "typescript:S" prefixes need Node.js. Without
		// any such active rule, validation stops after the inherited checks.
		boolean includesJavaScriptOrTypeScriptRules = checkIds.stream()
				.anyMatch(id -> id.startsWith("javascript:S") || id.startsWith("typescript:S"));

		if (!includesJavaScriptOrTypeScriptRules) {
			return;
		}

		NodeJsLinterUtils.NodeJsInfo nodeJsOnSystem;
		try {
			nodeJsOnSystem = NodeJsLinterUtils.getNodeJSFromSystem();
		} catch (ProjectConfigurationException e) {
			// A failure to locate Node.js is rethrown with a message naming the required minimum
			// version, keeping the original as the cause.
			throw new ProjectConfigurationException(
					"Node.JS was not found on system's PATH. SonarLint for JavaScript / TypeScript requires Node.JS in version %s or higher"
							.formatted(SonarLintEnginePool.REQUIRED_MIN_NODE_JS_VERSION_FOR_JS), e);
		}
		// A Node.js install that is found but older than the minimum also fails validation, and
		// the message reports both versions.
		if (!nodeJsOnSystem.version().isGreaterOrEqual(SonarLintEnginePool.REQUIRED_MIN_NODE_JS_VERSION_FOR_JS)) {
			throw new ProjectConfigurationException(
					"SonarLint for JavaScript/TypeScript requires Node.JS version " + //
							SonarLintEnginePool.REQUIRED_MIN_NODE_JS_VERSION_FOR_JS + //
							" or higher. The Node.JS version found on the system's PATH is " + nodeJsOnSystem.version());
		}
	}

	private void createTriggers(ProjectCreationProxy proxy,
								CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		// The toggle is read at project configuration time, so one project gets either the single
		// step or the push/pull pair, never both.
		if (EFeatureToggle.ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS.isEnabled()) {
			createSonarLintIndependentAnalysisSteps(proxy, activeChecksPerCodeScope);
		} else {
			proxy.createTrigger(createSonarLintAnalysisStepBuilder(activeChecksPerCodeScope));
		}
	}

	private void createSonarLintIndependentAnalysisSteps(ProjectCreationProxy proxy,
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		// The sessions index is created before the two triggers that use it.
		proxy.createProjectIndex(SonarLintIndependentAnalysisSessionsIndex.class);
		proxy.createTrigger(createPushTrigger(activeChecksPerCodeScope));
		// Only the push trigger receives the checks and options, while the pull trigger is created
		// with no parameters.
		proxy.createTrigger(createPullTrigger());
	}

	private TriggerBuilder<SonarLintIndependentAnalysisPush> createPushTrigger(
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		TriggerBuilder<SonarLintIndependentAnalysisPush> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(SonarLintIndependentAnalysisPush.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		addSonarLintAnalysisParameters(triggerBuilder, activeChecksPerCodeScope);
		return triggerBuilder;
	}

	private static TriggerBuilder<SonarLintIndependentAnalysisPull> createPullTrigger() {
		return TriggerBuilder.ofChangeProcessor(SonarLintIndependentAnalysisPull.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
	}

	private TriggerBuilder<SonarLintAnalysisStep> createSonarLintAnalysisStepBuilder(
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		TriggerBuilder<SonarLintAnalysisStep> triggerBuilder = TriggerBuilder
				.ofChangeProcessor(SonarLintAnalysisStep.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		addSonarLintAnalysisParameters(triggerBuilder, activeChecksPerCodeScope);
		return triggerBuilder;
	}

	private void addSonarLintAnalysisParameters(TriggerBuilder<?> triggerBuilder,
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);

		CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> optionValuesPerCodeScope = CodeScopeAware.empty();

		// Code scopes with no active checks are skipped, so they get no entry in the two option
		// parameters either.
		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			if (activeChecksPerCodeScope.getValue(codeScopeName).isEmpty()) {
				continue;
			}
			List<String> selectedOptions = new ArrayList<>();
			List<String> optionValues = new ArrayList<>();

			// Builds two lists in step, so index i of the id list matches index i of the value
			// list. For example, options A=5 and B=null give ["A","B"] and ["5",""].
			for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName).entrySet()) {
				String optionValue;
				// A null option value becomes the empty string, so the two lists stay the same
				// length.
				if (entry.getValue() == null) {
					optionValue = "";
				} else {
					optionValue = String.valueOf(entry.getValue());
				}
				selectedOptions.add(entry.getKey());
				optionValues.add(optionValue);
			}

			selectedOptionsPerCodeScope.setValue(codeScopeName, selectedOptions);
			optionValuesPerCodeScope.setValue(codeScopeName, optionValues);
		}

		triggerBuilder.setTriggerParameter("check-options", selectedOptionsPerCodeScope);
		triggerBuilder.setTriggerParameter("check-option-values", optionValuesPerCodeScope);
		// The field is passed whole, with all of its code scopes, not filtered by active checks.
		triggerBuilder.setTriggerParameter("java-source-level", javaSourceLevel);
	}

	@Override
	protected String getDescriptionFileName(String ruleId) {
		// Colons are replaced because the description files use underscores: "java:S100" maps to
		// "java_S100.md".
		return ruleId.replace(':', '_') + ".md";
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Exposes this configuration's options for the template's code scope before the inherited
		// registration runs.
		autoExpose(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
		// The Java source level option is offered only when SonarLint is a selected tool and Java
		// is a selected language.
		if (tools.contains(EAnalysisTool.SONAR_LINT) && languages.contains(ELanguage.JAVA)) {
			template.registerGlobalOptionCodeScopeAware(getOptionForField("javaSourceLevel", template.getCodeScope()));
		}
	}

	@Override
	protected Set<ELanguage> determineLanguages(String ruleId) {
		try {
			ELanguage language = SonarLintMessageManager.getRuleLanguage(ruleId);
			return Set.of(language);
		} catch (ProjectConfigurationException e) {
			// A rule whose language cannot be resolved is treated as a programming error, not as a
			// configuration error. The checked exception is wrapped in an AssertionError, with its
			// cause kept.
			throw new AssertionError("Unsupported language! Please define the mapping in SonarLintMessageManager.", e);
		}
	}

}
