/*
 * Stores user-configured C preprocessor directives and system include directories in the project's
 * meta index. The directives are scanned as C++ when that language is configured, otherwise as
 * Objective-C, and the project fails to configure if neither is present while directive text
 * exists. The scanned tokens are stored as they are, and a preprocessor run over them is used only
 * to log warnings about directives it could not process. Both fields are exposed as options and
 * looked up by field name when the global options are registered for the configured languages.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration class that enables configuration of custom defined macros.
 */
public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/** Externally visible name of the preprocessor macros option */
	public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME = "Predefined Preprocessor Macros";

	/**
	 * Used as the origin of the scanned directive tokens, so positions in warnings point to the
	 * analysis profile defaults rather than to a source file.
	 */
	public static final String LOCATION_FOR_DEFAULT_DEFINES_ANALYSIS_PROFILE = "default defines (analysis profile)";

	/** Preprocessor directives that should be executed for every file. */
	@ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description = "Preprocessor directives that are "
			+ "inserted at the beginning of each file when that file is the main file (i.e., it is not inserted when "
			+ "the file is included somewhere else). This option is typically used to define macros that would be "
			+ "given to the compiler in a normal build step. This field can contain any C code, but we process only "
			+ "preprocessor directives (#define, #undef, #if, #include, ...). Include directives are resolved "
			+ "relative to each source file.", multilineText = true)
	public String prependDirectivesText = "#define __cplusplus 199711L\n" + "#define __null nullptr\n"
			+ "// Defined in sys/cdefs.h\n" + "#define __unused __attribute__((unused))\n"
			+ "#define assert(x) do { if(!(x)){exit(127);} } while(0)";

	/** String containing newline separated include directories */
	@ConfigExposed(name = "System Include Directories", description = "Include directories for system headers, one per line.", multilineText = true)
	public String systemIncludeDirectories = CppSystemIncludeDirectories.DEFAULT_DIRECTORIES;

	/** Constructor */
	public LanguageAdjustmentConfiguration() {
		// registerQualityIndicators later fetches the options by the strings
		// "prependDirectivesText" and "systemIncludeDirectories", so renaming either field breaks
		// that lookup.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The include directories are added even when the directive text is empty, because only
		// the macro step returns early.
		storeCppDefinedMacros(proxy);
		proxy.addMetaIndexEntry(new CppSystemIncludeDirectories(systemIncludeDirectories));
	}

	/**
	 * Reads the given defined macros to be added to the meta index
	 */
	private void storeCppDefinedMacros(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Empty directive text ends the step before the language check, so a project without C++
		// or Objective-C configures without an exception.
		if (StringUtils.isEmpty(prependDirectivesText)) {
			return;
		}

		ELanguage directivesLanguage = determineLanguageForDefaultDirectives(proxy.getConfiguredLanguages(),
				proxy.getProjectId());

		proxy.addMetaIndexEntry(readDefaultMacroDefines(prependDirectivesText, directivesLanguage));
	}

	/**
	 * Determines the language used to scan the default directives: CPP if configured, otherwise Objective-C.
	 */
	public static ELanguage determineLanguageForDefaultDirectives(Set<ELanguage> configuredLanguages, String projectId)
			throws ProjectConfigurationException {
		// C++ is preferred when both C++ and Objective-C are configured.
		if (configuredLanguages.contains(ELanguage.CPP)) {
			return ELanguage.CPP;
		}

		if (configuredLanguages.contains(ELanguage.OBJECTIVE_C)) {
			return ELanguage.OBJECTIVE_C;
		}

		// Reached only when directive text exists and neither language is configured; the project
		// id is included so the failing project can be identified.
		throw new ProjectConfigurationException(
				"Found default preprocessor directives in AnalysisProfile without CPP or " + "Objective-C language. Project: "
						+ projectId);
	}

	/** Reads default preprocessor macros */
	public static PrependDirectivesDetail readDefaultMacroDefines(String prependDirectives, ELanguage directivesLanguage) {
		PrependDirectivesDetail cppDefinitions = new PrependDirectivesDetail();

		// The location label is attached to every token, and warning line numbers count from the
		// first line of the directive text.
		List<IToken> directiveTokens = ScannerUtils.getTokens(prependDirectives, directivesLanguage,
				LOCATION_FOR_DEFAULT_DEFINES_ANALYSIS_PROFILE);

		// Tokens are stored before the preprocessor run, so the returned detail holds every
		// scanned directive whether or not it could be processed.
		cppDefinitions.appendTokensToPrependDirectives(directiveTokens);

		// The replacements are computed only so that errors can be reported; none of them are
		// stored in the returned detail.
		List<PreprocessorTokenReplacement> replacementList = new CPreprocessor(new ParsedMacroProvider(), true, true)
				.computeTopLevelReplacements("defaultDefines.h", directiveTokens);

		for (PreprocessorTokenReplacement replacement : replacementList) {
			// The error's start index is used to look up the first original token; if that token
			// is an include directive the error is ignored, since an include may not resolve at
			// this point.
			if (replacement.errorMessage != null && directiveTokens
					.get(replacement.originalTokensStartIndex).getType() != ETokenType.PREPROCESSOR_INCLUDE) {
				LogManager.getLogger().warn(
						"Could not process directive in line " + directiveTokens
								.get(replacement.originalTokensStartIndex).getLineNumber()
								+ " (could be caused by an include that is not resolved at this time): "
								+ replacement.errorMessage);
			}
		}

		// The detail is returned even when warnings were logged, so processing errors never stop
		// project configuration.
		return cppDefinitions;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Register preprocessor directives for C++ and Objective-C
		if (languages.contains(ELanguage.CPP) || languages.contains(ELanguage.OBJECTIVE_C)) {
			// The directives option is offered when either C++ or Objective-C is among the
			// languages, matching the two languages the text can be scanned with.
			template.registerGlobalOption(getOptionForField("prependDirectivesText"));
		}
		if (languages.contains(ELanguage.CPP)) {
			// System include directories are offered only for C++, though configureProject stores
			// them for every project.
			template.registerGlobalOption(getOptionForField("systemIncludeDirectories"));
		}
	}

}
