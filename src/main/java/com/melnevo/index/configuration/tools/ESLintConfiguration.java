/*
 * Configures ESLint analysis. This covers the per-code-scope active rule groups, an optional
 * per-code-scope settings file, and rule descriptions that are stored per plugin under "eslint".
 * Project configuration gathers the active groups and then checks that every configured settings
 * file and the bundled ESLint directory exist. Only after those checks pass does it create an
 * expensive, parallel ESLintFindingsSynchronizer trigger and then run the base configuration.
 * validateTools requires a Node.js installation from the system.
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
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.string.StringUtils;

public class ESLintConfiguration extends ToolConfigurationBase {

	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";

	private static final String DESCRIPTIONS_PATH = "eslint";

	private static final String ESLINT_MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	/**
	 * The same constant is used as the option name in the annotation below. It therefore ties the
	 * exposed option's name to this field.
	 */
	public static final String ESLINT_SETTINGS_FILE_OPTION_NAME = "ESLint settings file";
	/**
	 * Determines the settings file to use for the ESLint call.
	 */
	@ConfigExposed(name = ESLINT_SETTINGS_FILE_OPTION_NAME,
			description = "Path to a custom ESLint settings file. For security reasons, only files from Melnevo's " +
					"config directory are allowed. Path can be absolute or relative to the working directory.",
			visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> settingsFile = CodeScopeAware.defaultCodeScopeWithValue("");

	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, ES_LINT_FINDING_CATEGORY, ESLINT_MAPPINGS_TSV, "");
		declareCodeScopeAware();
	}

	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	/**
	 * Maps rule ids of ESLint plugins to plugin-specific description file names, so that rules with the same name in
	 * different plugins do not collide.
	 */
	@Override
	protected String getDescriptionFileName(String ruleId) {
		if(ruleId.startsWith("react-hooks/")) {
			return super.getDescriptionFileName(
					"eslint-plugin-react-hooks/" + StringUtils.stripPrefix(ruleId, "react-hooks/"));
		} else if(ruleId.startsWith("react-refresh/")) {
			return super.getDescriptionFileName(
					"eslint-plugin-react-refresh/" + StringUtils.stripPrefix(ruleId, "react-refresh/"));
		} else if(ruleId.startsWith("react/")) {
			return super.getDescriptionFileName("eslint-plugin-react/" + StringUtils.stripPrefix(ruleId, "react/"));
		} else if(ruleId.startsWith("@typescript-eslint/") || ruleId.startsWith("@angular-eslint/")){
			// Rules from these two scoped plugins keep their full id, scope included, as the file
			// name.
			return super.getDescriptionFileName(ruleId);
		} else if(ruleId.startsWith("jsx-a11y/")) {
			return super.getDescriptionFileName("eslint-plugin-jsx-a11y/" + StringUtils.stripPrefix(ruleId, "jsx-a11y/"));
		} else if (ruleId.startsWith("security/")) {
			return super.getDescriptionFileName("eslint-plugin-security/" + StringUtils.stripPrefix(ruleId, "security/"));
		}

		return super.getDescriptionFileName("eslint/" + ruleId);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		if (activeChecksPerCodeScope == null) {
			return;
		}
		TriggerBuilder<ESLintFindingsSynchronizer> triggerBuilder =
				TriggerBuilder.ofChangeProcessor(ESLintFindingsSynchronizer.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL);
		triggerBuilder
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));

		// Passing the active groups as a trigger parameter is what limits the synchronizer to the
		// selected rules.
		triggerBuilder.setTriggerParameter("active-finding-group-names", activeChecksPerCodeScope);

		for (CodeScopeName codeScopeName : settingsFile.getCodeScopeNames()) {
			String settingsFileForCodeScope = settingsFile.getValueWithDefault(codeScopeName);
			// A relative path is resolved by java.io.File against the process working directory.
			// Any single missing file aborts configuration before the trigger is created.
			if(!StringUtils.isEmpty(settingsFileForCodeScope) && !new File(settingsFileForCodeScope).exists()) {
				throw new ProjectConfigurationException("Specified settings file could not be found: " + settingsFileForCodeScope);
			}
		}

		triggerBuilder.setTriggerParameter("settings-file", settingsFile);

		// Also checked before createTrigger, so a missing bundled installation leaves the project
		// without an ESLint trigger.
		checkNativeZipPresence();

		proxy.createTrigger(triggerBuilder);

		super.configureProjectInternal(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// The returned value is not used here.
		NodeJsLinterUtils.getNodeJSFromSystem();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Options are exposed for the code scope even when ESLint is not selected, because this
		// call comes before the tool check.
		autoExpose(template.getCodeScope());
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);
		// The string "settingsFile" must match the field name, or the option lookup will not find
		// that field.
		template.registerGlobalOptionCodeScopeAware(getOptionForField("settingsFile", template.getCodeScope()));
	}

	private static void checkNativeZipPresence() throws ProjectConfigurationException {
		File nativeLib = getEslintDirectory();
		if (!nativeLib.exists()) {
			throw new ProjectConfigurationException(
					"Bundled ESLint installation was not found in path: " + nativeLib.getAbsolutePath());
		}
	}

	public static File getEslintDirectory() {
		// Public and static so that other code can locate the bundled ESLint directory without an
		// instance.
		return NativeLibUtil.getNative("eslint");
	}
}
