package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Adds the Swift active compilation conditions (the flags tested by {@code #if} directives) as a global
 * code-scope-aware option, registered when the project contains Swift. Like
 * {@link com.melnevo.index.configuration.rust.RustLanguageAdjustmentConfiguration} it creates no triggers.
 */
public class SwiftLanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/** Shown label of the option, also usable as a lookup key for it. */
	public static final String SWIFT_COMPILATION_CONDITIONS_OPTION_NAME = "Swift: Active Compilation Conditions";

	private static final String DESCRIPTION_COMPILATION_CONDITIONS = """
			Newline-separated list of compilation conditions that are considered active when evaluating \
			`#if` directives in Swift code (like `SWIFT_ACTIVE_COMPILATION_CONDITIONS` in Xcode or `-D` \
			flags of the Swift compiler), e.g. `DEBUG`.""";

	/** The active compilation conditions; none by default. */
	@ConfigExposed(name = SWIFT_COMPILATION_CONDITIONS_OPTION_NAME, description = DESCRIPTION_COMPILATION_CONDITIONS, multilineText = true)
	public CodeScopeAware<String> swiftCompilationConditionsByCodeScope = CodeScopeAware.defaultCodeScopeWithValue("");

	/** Intentionally empty: no trigger is created here. */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This configuration does not create triggers - it only provides the global option
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);
		if (languages.contains(ELanguage.SWIFT)) {
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("swiftCompilationConditionsByCodeScope", template.getCodeScope()));
		}
	}
}
