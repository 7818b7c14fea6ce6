/*
 * Turns Semgrep rule ids into Melnevo checks and wires one Semgrep analysis trigger into a
 * project. Rule ids are decoded by prefix into languages, and by their part after the first dash
 * into display-name suffixes. Descriptions are built from the first rule in each rule's file.
 * During project configuration, the active checks per code scope are looked up first. When any are
 * active, a parallel SemgrepAnalysisStep trigger is created carrying those checks and a
 * check-id-to-target map built from the loaded check mappings, and then the inherited
 * configuration runs.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.semgrep.SemgrepAnalysisStep;
import com.melnevo.index.findings.semgrep.SemgrepRuleFileLoader;
import com.melnevo.index.findings.semgrep.SemgrepRulesFileReader;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Configuration for the Semgrep integration to Melnevo.
 */
public class SemgrepConfiguration extends ToolConfigurationBase {

	/** The Melnevo category for Semgrep findings. */
	public static final String FINDING_CATEGORY = "semgrep";

	/**
	 * Path to the mappings file from Semgrep rule ids to names and exclude
	 * patterns.
	 */
	public static final String SEMGREP_MAPPINGS_TSV = "semgrep/check-mappings.tsv";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates the default configuration. */
	public SemgrepConfiguration() throws ProjectConfigurationException {
		// No options file is passed, unlike SonarLint's configuration, so this tool has no rule
		// option table.
		super(EAnalysisTool.SEMGREP, FINDING_CATEGORY, SEMGREP_MAPPINGS_TSV, null, "");

		// Runs after the base constructor has loaded the mappings.
		declareCodeScopeAware();
	}

	@Override
	protected Set<ELanguage> determineLanguages(String checkId) {
		// Semgrep check ids use the same prefix scheme as the vendored GitLab SAST rules, so both
		// share one decoder.
		return determineLanguagesFromGitlabSastRuleId(checkId);
	}

	@Override
	protected String disambiguateCheckReadableName(String readableCheckName, String checkId) {
		// The name suffix is everything after the first dash, so later dashes stay in it. For
		// example, name "X" with id "java_a-b-c" gives "X \(b-c\)". The doubled backslash in the
		// literal emits a real backslash before each parenthesis.
		int indexOfFirstDash = checkId.indexOf('-');
		if (indexOfFirstDash != -1) {
			return readableCheckName + " \\(" + checkId.substring(indexOfFirstDash + 1) + "\\)";
		} else {
			LOGGER.error("Unexpected check id format: {}", checkId);
			// An id without any dash is logged as an error and falls back to the inherited naming.
			return super.disambiguateCheckReadableName(readableCheckName, checkId);
		}
	}

	/**
	 * Determines the languages of a vendored GitLab SAST rule from its id.
	 */
	public static @NonNull Set<ELanguage> determineLanguagesFromGitlabSastRuleId(String checkId) {
		// The optional "rules_lgpl_" prefix is stripped first, so "rules_lgpl_java_x" and "java_x"
		// both map to JAVA. "c_" cannot match "csharp_" ids, because the latter have "s" at index
		// 1.
		checkId = StringUtils.stripPrefix(checkId, "rules_lgpl_");
		if (checkId.startsWith("c_")) {
			return LanguageGroups.C_CPP_AND_MS_CLI;
		}
		if (checkId.startsWith("csharp_")) {
			return EnumSet.of(ELanguage.CS);
		}
		if (checkId.startsWith("go_")) {
			return EnumSet.of(ELanguage.GO);
		}
		if (checkId.startsWith("java_")) {
			return EnumSet.of(ELanguage.JAVA);
		}
		if (checkId.startsWith("javascript_")) {
			return EnumSet.of(ELanguage.JAVASCRIPT);
		}
		if (checkId.startsWith("kotlin_")) {
			return EnumSet.of(ELanguage.KOTLIN);
		}
		if (checkId.startsWith("python_")) {
			return EnumSet.of(ELanguage.PYTHON);
		}
		if (checkId.startsWith("swift_")) {
			return EnumSet.of(ELanguage.SWIFT);
		}
		if (checkId.startsWith("oc_")) {
			return EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);
		}
		// Unknown prefixes yield an empty, mutable set rather than null, which callers treat as a
		// check with no language.
		LOGGER.warn("Could not determine language for " + checkId + ". Ignoring this check");
		return EnumSet.noneOf(ELanguage.class);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			// Any SolmeRioException from the version check is rethrown as a configuration error,
			// so a missing or unsuitable Semgrep fails project validation.
			SemgrepAnalysisStep.verifySemgrepVersion();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionForGitlabSastRule(ruleId);
	}

	@VisibleForTesting
	public static String getDescriptionForGitlabSastRule(String ruleId) {
		Optional<Path> resource = SemgrepRuleFileLoader.getRuleFilePath(ruleId);
		// A missing rule file is logged and gives an empty description rather than an exception.
		if (resource.isEmpty()) {
			LOGGER.error("Could not find semgrep rule file for " + ruleId);
			return "";
		}

		SemgrepRulesFileReader.SemgrepRule rule;
		try {
			// Only the first rule in the file is used for the message. A read failure also
			// degrades to an empty description.
			rule = SemgrepRulesFileReader.getFirstRuleFromFileContent(resource.get());
		} catch (IOException e) {
			LOGGER.error("Could not read semgrep rule file for " + ruleId, e);
			return "";
		}
		Optional<URL> gitlabUrl = SemgrepRuleFileLoader.buildGitlabUrlForRuleId(ruleId);

		// Builds Markdown: the rule message, then a References section with the rule id in
		// backticks and, when a GitLab URL can be built, a second list item holding it.
		String description = rule.getMessage() + "\n\n# References\n- Gitlab SAST Rule ID: `" + ruleId + "`";
		if (gitlabUrl.isPresent()) {
			description += "\n- " + gitlabUrl.get();
		}
		return description;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(
				proxy.getCodeScopeNames());
		// A null result means no check is active in any code scope, so neither a trigger nor the
		// inherited configuration is set up.
		if (activeChecksPerCodeScope == null) {
			// early return if all checks are inactive
			return;
		}
		// Triggers are created before the inherited configuration runs.
		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProjectInternal(proxy);
	}

	private void createTriggers(ProjectCreationProxy proxy,
								CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		proxy.createTrigger(createSemgrepAnalysisStepBuilder(activeChecksPerCodeScope));
	}

	private TriggerBuilder<SemgrepAnalysisStep> createSemgrepAnalysisStepBuilder(
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		TriggerBuilder<SemgrepAnalysisStep> triggerBuilder = TriggerBuilder.ofChangeProcessor(SemgrepAnalysisStep.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		addSemgrepAnalysisStepParameters(triggerBuilder, activeChecksPerCodeScope);
		return triggerBuilder;
	}

	private void addSemgrepAnalysisStepParameters(TriggerBuilder<SemgrepAnalysisStep> triggerBuilder,
			CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		// The per-code-scope check collection is passed as-is under the "checks" key, which the
		// analysis step reads by that name.
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);
		triggerBuilder.setTriggerParameter("checkIdToTarget", ITriggerParameter.of(buildCheckIdToTargetMap()));
	}

	private Map<String, Set<ECheckTarget>> buildCheckIdToTargetMap() {
		Map<String, Set<ECheckTarget>> checkIdToTarget = new HashMap<>();
		for (CheckMapping mapping : getCheckMappings()) {
			// With HashMap.put, a check id that appears in several mappings keeps only the targets
			// of the last one iterated.
			checkIdToTarget.put(mapping.checkId, mapping.checkTargets);
		}
		return checkIdToTarget;
	}

}
