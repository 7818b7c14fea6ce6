/*
 * Holds three per-code-scope options for C-family and Rust code: preprocessor directive text
 * prepended to main files, system include directories, and a target triple.
 * configureProjectInternal checks the directive text by running it through a C preprocessor and
 * logging directive errors. It then checks the shape of each target triple and stores the include
 * directories as a meta-index entry. registerQualityIndicators exposes all three options for the
 * template's code scope when a C-preprocessor language is present, or only the target triple when
 * Rust is present without one. A static helper recognizes an assert macro with one fixed
 * replacement list.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME = "Predefined Preprocessor Macros";
	/**
	 * Preprocessor directives that are inserted at the beginning of each main file, per code scope.
	 */
	@ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description =
			"Preprocessor directives that are inserted at the beginning of each file when that file is the main file" +
			" (i.e., it is not inserted when the file is included somewhere else). " +
			"This option is typically used to define macros that would be given to the compiler in a normal build " +
			"step. " +
			"This field can contain any C code, but we process only preprocessor directives (#define, #undef, #if, " +
			"#include, ...). " +
			"Include directives are resolved relative to each source file.", multilineText = true)
	public CodeScopeAware<String> prependDirectivesTextByCodeScope = CodeScopeAware.defaultCodeScopeWithValue("");
	/**
	 * Matches the whole replacement list and nothing else: do { if (!(x)) { exit(127); } } while
	 * (0). Any extra token before or after it fails the match.
	 */
	private static final TokenPattern ASSERT_MACRO_REPLACEMENT_LIST_MATCHER = new TokenPattern()
			.beginningOfStream()
			.sequence(
					ETokenType.DO, ETokenType.LBRACE,
					ETokenType.IF, ETokenType.LPAREN, ETokenType.NOT, ETokenType.LPAREN, TokenPattern.text("x"), ETokenType.RPAREN, ETokenType.RPAREN,
					ETokenType.LBRACE, TokenPattern.text("exit"), ETokenType.LPAREN, TokenPattern.text("127"), ETokenType.RPAREN, ETokenType.SEMICOLON,
					ETokenType.RBRACE,
					ETokenType.RBRACE,
					ETokenType.WHILE, ETokenType.LPAREN, TokenPattern.text("0"), ETokenType.RPAREN
			)
			.endOfStream();
	public static final String SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME = "System Include Directories";

	/**
	 * Include directories for system headers, per code scope.
	 */
	@ConfigExposed(name = SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME,
			description = "Include directories for system headers, one per line.", multilineText = true)
	public CodeScopeAware<String> systemIncludeDirectoriesByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(
			CppSystemIncludeDirectories.DEFAULT_DIRECTORIES);


	public static final String TARGET_TRIPLE_OPTION_NAME = "Target Triple";

	/**
	 * The default value for every code scope that has no other triple set.
	 */
	public static final String DEFAULT_TARGET_TRIPLE = "x86_64-unknown-linux-gnu";

	/**
	 * Target triple, per code scope.
	 */
	@ConfigExposed(name = TARGET_TRIPLE_OPTION_NAME,
			description = "Target triple that should be in the canonical form of architecture-vendor-os (most common)" +
					" or architecture-vendor-os-environment or architecture-vendor-os-environment-format (least common)." +
					" For example, arm64-apple-ios, x86-pc-win32, x86_64-unknown-linux-gnu." +
					" For Rust projects, the 'Rust cfg flags for this target' link shows the cfg flags that will " +
					"be applied for the specified target.",
			multilineText = false,
			previewUrlTemplate = "/api/rust/target-cfg?target={value}")
	public CodeScopeAware<String> targetTripleByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_TARGET_TRIPLE);

	/**
	 * The order matters. An exception from the directive or triple checks stops the method before
	 * the include-directory entry is added.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		validateCppDefinedDirectives(proxy);
		validateTargetTriple(proxy);
		proxy.addMetaIndexEntry(new CppSystemIncludeDirectories(systemIncludeDirectoriesByCodeScope));
	}

	/**
	 * Checks whether this is a Melnevo assert macro we might want to transform.
	 */
	public static boolean isMelnevoAssertMacro(MacroDefinition definition) {
		// All four conditions must hold: a function-like macro named assert with exactly one
		// parameter, named x. Otherwise the method returns false without running the pattern.
		if (definition.isFunctionMacro &&
				definition.macroName.equals("assert") &&
				definition.parameterNames.size() == 1 &&
				definition.parameterNames.getFirst().equals("x")) {
			// matchFully gives null when the tokens do not match from start to end, so a trailing
			// semicolon after while (0) makes the method return false.
			TokenPatternMatch match = ASSERT_MACRO_REPLACEMENT_LIST_MATCHER.matchFully(definition.replacementList);
			return match != null;
		}
		return false;
	}

	private void validateCppDefinedDirectives(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A scope is skipped if it has no value, its text is empty, or it has no configured
		// languages. Only the remaining scopes are preprocessed.
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			if (!prependDirectivesTextByCodeScope.contains(codeScope.getName())) {
				continue;
			}
			String prependDirectivesText = prependDirectivesTextByCodeScope.getValue(codeScope.getName());
			if (StringUtils.isEmpty(prependDirectivesText)) {
				continue;
			}
			Set<ELanguage> languagesInCurrentCodeScope =
					proxy.getConfiguredLanguages().getValue(codeScope.getName());
			if(languagesInCurrentCodeScope.isEmpty()) {
				continue;
			}
			// The first public project id is used only in the exception message, for scopes with
			// no C-like language.
			ELanguage directivesLanguage = determineLanguageForDefaultDirectives(languagesInCurrentCodeScope,
					proxy.getPublicIds().get(0));
			// The result is not kept. Running this call only surfaces directive problems as log
			// warnings.
			readDefaultMacroDefines(prependDirectivesText, directivesLanguage);
		}
	}

	/**
	 * @throws ProjectConfigurationException if the target triple is not in the canonical form of
	 * architecture-vendor-os or architecture-vendor-os-environment or architecture-vendor-os-environment-format
	 */
	private void validateTargetTriple(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Uses the same skip rules as the directive check: no value, an empty string, or no
		// configured languages.
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			if (!targetTripleByCodeScope.contains(codeScope.getName())) {
				continue;
			}
			String targetTriple = targetTripleByCodeScope.getValue(codeScope.getName());
			if (StringUtils.isEmpty(targetTriple)) {
				continue;
			}
			Set<ELanguage> languagesInCurrentCodeScope =
					proxy.getConfiguredLanguages().getValue(codeScope.getName());
			if (languagesInCurrentCodeScope.isEmpty()) {
				continue;
			}
			// Runs once per remaining code scope, so one malformed triple in any scope fails the
			// whole configuration.
			checkTargetTripleContent(targetTriple);
		}
	}

	/**
	 * @throws ProjectConfigurationException if the target triple is not in the canonical form of
	 * architecture-vendor-os or architecture-vendor-os-environment or architecture-vendor-os-environment-format
	 */
	private static void checkTargetTripleContent(String targetTriple)
			throws ProjectConfigurationException {
		// An empty triple is accepted without any check.
		if (StringUtils.isEmpty(targetTriple)) {
			return;
		}
		// For example, x86_64-unknown-linux-gnu splits into four parts and passes the length
		// check.
		String[] targetTripleParts = checkLengthAndGetTripleParts(targetTriple);

		// The index picks the component: 0 architecture, 1 vendor, 2 OS, 3 environment, 4 object
		// format. An unrecognized value only logs a warning; an empty part throws.
		for (int i = 0; i < targetTripleParts.length; ++i) {
			String part = targetTripleParts[i];
			// For example, x86_64--linux splits into x86_64, an empty part and linux. It passes
			// the length check but fails here.
			if (StringUtils.isEmpty(part)) {
				throw new ProjectConfigurationException(
						"Invalid format for target triple: " + targetTriple + ". "
								+ "Target triple should have at least three parts in the canonical form of <architecture>-<vendor>-<os>. "
								+ "Replace empty parts with 'unknown', for example, x86_64-unknown-linux."
				);
			}
			switch (i) {
				case 0 -> {
					if (TargetTriple.Architecture.fromString(part) == TargetTriple.Architecture.UNKNOWN) {
						LogManager.getLogger().warn(
								"Architecture will be mapped to unknown in target triple: {}",
								targetTriple);
					}
				}
				case 1 -> {
					if (TargetTriple.Vendor.fromString(part) == TargetTriple.Vendor.UNKNOWN) {
						LogManager.getLogger().warn("Vendor will be mapped to unknown in target triple: {}",
								targetTriple);
					}
				}
				case 2 -> {
					if (TargetTriple.OperatingSystem.fromString(part) == TargetTriple.OperatingSystem.UNKNOWN) {
						LogManager.getLogger()
								.warn("Operating system will be mapped to unknown in target triple: {}",
										targetTriple
								);
					}
				}
				case 3 -> {
					if (TargetTriple.Environment.fromString(part) == TargetTriple.Environment.UNKNOWN) {
						LogManager.getLogger().warn("Environment will be mapped to unknown in target triple: {}",
								targetTriple);
					}
				}
				case 4 -> {
					if (TargetTriple.ObjectFormat.fromString(part) == TargetTriple.ObjectFormat.UNKNOWN) {
						LogManager.getLogger()
								.warn("Object format will be mapped to unknown in target triple: {}",
										targetTriple
								);
					}
				}
			}
		}
	}

	private static String @NonNull [] checkLengthAndGetTripleParts(@NonNull String targetTriple)
			throws ProjectConfigurationException {
		// The -1 limit keeps trailing empty strings. So arm64-apple- yields three parts, the last
		// one empty, and the empty-part check rejects it instead of the part being dropped.
		String[] targetTripleParts = targetTriple.split("-", -1);
		// For example, arm64-apple has only two parts and is rejected here.
		if (targetTripleParts.length < 3) {
			throw new ProjectConfigurationException(
					"Invalid format for target triple: " + targetTriple + ". " +
					"Target triple should be in the canonical form of <architecture>-<vendor>-<os>. " +
					"If architecture can't be determined, leave the whole field empty. " +
					"Vendor and OS can have value \"unknown\" if you can't determine them. " +
					"For instance, arm64-unknown-unknown, but it's not common.");
		}
		// Six or more parts, such as a-b-c-d-e-f, are rejected here. This keeps the index switch
		// within cases 0 to 4.
		if (targetTripleParts.length > 5) {
			throw new ProjectConfigurationException(
					"Invalid format for target triple: " + targetTriple + ". " +
					"Target triple is not expected to have more than 5 parts.");
		}
		return targetTripleParts;
	}

	private static ELanguage determineLanguageForDefaultDirectives(Set<ELanguage> configuredLanguages,
															PublicProjectId projectId) throws ProjectConfigurationException {
		// Checked in priority order: Objective-C++, C++, C++/CLI, C, Objective-C. For example, a
		// scope with both C and C++ scans the directives as C++.
		if (configuredLanguages.contains(ELanguage.OBJECTIVE_CPP)) {
			return ELanguage.OBJECTIVE_CPP;
		} else if (configuredLanguages.contains(ELanguage.CPP)) {
			return ELanguage.CPP;
		} else if (configuredLanguages.contains(ELanguage.CPP_MS_CLI)) {
			return ELanguage.CPP_MS_CLI;
		} else if (configuredLanguages.contains(ELanguage.C)) {
			return ELanguage.C;
		} else if (configuredLanguages.contains(ELanguage.OBJECTIVE_C)) {
			return ELanguage.OBJECTIVE_C;
		}
		// This exception ends configureProjectInternal before the target-triple check runs.
		throw new ProjectConfigurationException(
				"Found default preprocessor directives in AnalysisProfile without C/C++-like language. Project: " +
				projectId);
	}

	private static void readDefaultMacroDefines(String prependDirectives, ELanguage directivesLanguage) {
		// The third argument only labels where the tokens came from. The chosen language decides
		// how the text is tokenized.
		List<IToken> directiveTokens = ScannerUtils.getTokens(prependDirectives, directivesLanguage,
				"default defines (analysis profile)");
		CPreprocessor preprocessor = new CPreprocessor(new ParsedMacroProvider(), true, true, null);
		List<PreprocessorTokenReplacement> replacementList =
				preprocessor.computeReplacementsForTranslationUnit("defaultDefines.h", directiveTokens);
		for (PreprocessorTokenReplacement replacement : replacementList) {
			if (replacement.errorMessage != null) {
				// originalTokensStartIndex points into directiveTokens. Errors that start at an
				// include directive are not logged; all others are logged with their line number.
				if (directiveTokens.get(replacement.originalTokensStartIndex).getType() != ETokenType.PREPROCESSOR_INCLUDE) {
					LogManager.getLogger().warn("Could not process directive in line {} " +
							"(could be caused by an include that is not resolved at this time): {}",
							directiveTokens.get(replacement.originalTokensStartIndex)
									.getLineNumber(), replacement.errorMessage);
				}
			}
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// The options are created for the template's code scope before they are fetched by field
		// name below.
		autoExpose(template.getCodeScope());

		template.registerConfiguration(this);

		Set<ELanguage> cPreprocessorLanguages = CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES;
		// True if any configured language is in C_PREPROCESSOR_LANGUAGES.
		boolean hasCPreprocessorLanguage = languages.stream().anyMatch(cPreprocessorLanguages::contains);

		if (hasCPreprocessorLanguage) {
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("prependDirectivesTextByCodeScope", template.getCodeScope())
			);
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("systemIncludeDirectoriesByCodeScope", template.getCodeScope())
			);
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("targetTripleByCodeScope", template.getCodeScope())
			);
		} else {
			// Removing the value makes validateCppDefinedDirectives skip this scope through its
			// contains check. The include-directory and triple values are left in place.
			prependDirectivesTextByCodeScope.removeValue(template.getCodeScope());
		}

		// The negated condition keeps the triple option from being registered twice when both Rust
		// and a C-preprocessor language are present.
		if (!hasCPreprocessorLanguage && languages.contains(ELanguage.RUST)) {
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("targetTripleByCodeScope", template.getCodeScope())
			);
		}
	}
}
