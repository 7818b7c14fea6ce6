/*
 * Configures the DartLint tool, whose check mappings are read from "dart-lint/check-mappings.tsv"
 * and whose descriptions come from the "dart-lint" directory. Options are code-scope aware: they
 * are exposed per code scope, and the active checks for each scope are passed to a parallel
 * DartLintSynchronizer trigger. Before use, validateTools checks the Dart SDK version through the
 * synchronizer.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.findings.dart_lint.DartLintSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.error.FormatException;

public class DartLintConfiguration extends ToolConfigurationBase {

	public static final String FINDING_CATEGORY = "DartLint";

	public static final String CHECK_MAPPINGS_TSV = "check-mappings.tsv";

	private static final String DESCRIPTIONS_ROOT_DIR = "dart-lint";

	public DartLintConfiguration() throws ProjectConfigurationException {
		// The mappings path passed here is "dart-lint/check-mappings.tsv".
		super(EAnalysisTool.DART_LINT, FINDING_CATEGORY, DESCRIPTIONS_ROOT_DIR + "/" + CHECK_MAPPINGS_TSV, null,
				"");
		declareCodeScopeAware();
	}

	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_ROOT_DIR);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// A group with no mapping for this code scope falls back to "Uncategorized Dart Check".
		return getGroupToQualityIndicator(codeScopeName).getOrDefault(groupName, "Uncategorized Dart Check");
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		// When there are no active checks, the method returns early. In that case neither the
		// trigger nor the base project configuration is set up.
		if (activeChecksPerCodeScope == null) {
			return;
		}
		TriggerBuilder<DartLintSynchronizer> triggerBuilder =
				TriggerBuilder.ofChangeProcessor(DartLintSynchronizer.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL);
		// The per-code-scope collection of active checks is handed to the synchronizer under the
		// parameter name "checks".
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);
		proxy.createTrigger(triggerBuilder);
		super.configureProjectInternal(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Exposing options happens before the tool check, so the options exist for this code scope
		// even when DartLint is not selected.
		autoExpose(template.getCodeScope());
		if (!tools.contains(tool)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		try {
			DartLintSynchronizer.verifyVersion();
		} catch (ProjectConfigurationException | IOException | FormatException e) {
			// All three failure types are wrapped in a single configuration exception with a
			// common message, keeping the cause.
			throw new ProjectConfigurationException("Dart SDK version validation failed", e);
		}
	}
}
