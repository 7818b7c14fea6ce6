/*
 * Declares one code-scope-aware option holding Rust cfg flags, defaulting to the single flag
 * `test`, and publishes it as a global option when the project's languages include Rust. The class
 * creates no project triggers, so its only effect comes through registerQualityIndicators: it
 * exposes its annotated fields for the template's code scope, registers itself, and then, for Rust
 * only, looks up the option built from the field and registers it globally.
 */
package com.melnevo.index.configuration.rust;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Adds the custom Rust cfg flags option as a global code-scope-aware option, registered when the
 * project contains Rust.
 */
public class RustLanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/**
	 * Display name of the option; the same constant is used in the annotation, so code that finds
	 * the option by name must use this exact string.
	 */
	public static final String RUST_CFG_FLAGS_OPTION_NAME = "Rust: Custom Cfg Flags";

	/**
	 * Shown to users as the option's help text; it mixes HTML tags and Markdown-style emphasis, so
	 * whatever renders it must accept both.
	 */
	private static final String DESCRIPTION_CFG_FLAGS = """
			Newline-separated list of cfg flags for Rust conditional compilation.
			These flags override or extend the target triple configuration.
			<p></p>
			**Format:**<br>
			- Simple flags: `test`, `debug_assertions`, `my_custom_flag`<br>
			- Key-value pairs: `target_os="custom_os"`, `feature="my_feature"`<br>
			<p></p>
			**Example:**<br>
			`test`<br>
			`my_custom_flag`<br>
			`custom_key="custom_value"`<br>
			<p></p>
			Flags defined here take precedence over flags implied by the target triple.
			Cargo environment variables (CARGO_PKG_VERSION, etc.) are extracted automatically from Cargo.toml.""";

	/**
	 * The default cfg flags for Rust. Enables the {@code test} flag so that inline unit tests gated
	 * by {@code #[cfg(test)]} are kept during preprocessing.
	 */
	public static final String DEFAULT_CFG_FLAGS = """
			# Enables the `test` cfg flag by default so that unit tests written inline in production
			# files and gated by #[cfg(test)] are kept during preprocessing instead of being stripped.
			# This is required for requirements tracing / test-case extraction of those unit tests.
			test
			""";

	/**
	 * Holds the flags per code scope, starting with DEFAULT_CFG_FLAGS in the default scope;
	 * multilineText lets users enter one flag per line, and the field name is the key passed to
	 * getOptionForField below.
	 */
	@ConfigExposed(name = RUST_CFG_FLAGS_OPTION_NAME, description = DESCRIPTION_CFG_FLAGS, multilineText = true)
	public CodeScopeAware<String> rustCfgFlagsByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_CFG_FLAGS);

	/**
	 * Intentionally empty override: configuring a project adds nothing, because the option is only
	 * read by other code that consumes the global option.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This configuration does not create triggers - it only provides the global option
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// autoExpose must run before getOptionForField, since that lookup finds the option that
		// autoExpose built from the annotated field for this code scope.
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);

		// The configuration is registered for every language set, but the global option appears
		// only when Rust is present; for a Java-only project, for example, the cfg flags option is
		// not shown.
		if (languages.contains(ELanguage.RUST)) {
			template.registerGlobalOptionCodeScopeAware(getOptionForField("rustCfgFlagsByCodeScope", template.getCodeScope()));
		}
	}
}
