package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;

/**
 * Adds the code-scope-aware options with which the compilation database parser filters the include paths and macro
 * definitions of the compile commands it reads from uploaded or checked-in compilation databases. The commands
 * themselves reach the project through the report pipeline, so this configuration creates no triggers.
 */
public class CompilationDatabasesConfiguration extends AnalysisConfigurationBase {

	/** Name of the option with the pattern of the macro definitions to drop. */
	public static final String MACRO_FILTER_OPTION_NAME = "Compilation Command: Macro Filter";

	/** Name of the option with the pattern of the include search paths to drop. */
	public static final String SEARCH_PATH_FILTER_OPTION_NAME = "Compilation Command: Search Path Filter";

	/** The pattern of the macro definitions (e.g. {@code DEBUG=1}) to drop; none by default. */
	@ConfigExposed(name = MACRO_FILTER_OPTION_NAME, description = "Regular expression matching the macro "
			+ "definitions (e.g. `DEBUG=1`) of compilation database entries that are ignored.")
	public CodeScopeAware<String> macroFilterByCodeScope = CodeScopeAware.defaultCodeScopeWithValue("");

	/** The pattern of the include search paths to drop; none by default. */
	@ConfigExposed(name = SEARCH_PATH_FILTER_OPTION_NAME, description = "Regular expression matching the include "
			+ "search paths of compilation database entries that are ignored.")
	public CodeScopeAware<String> searchPathFilterByCodeScope = CodeScopeAware.defaultCodeScopeWithValue("");

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);
		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("macroFilterByCodeScope", template.getCodeScope()));
		template.registerGlobalOptionCodeScopeAware(
				getOptionForField("searchPathFilterByCodeScope", template.getCodeScope()));
	}
}
