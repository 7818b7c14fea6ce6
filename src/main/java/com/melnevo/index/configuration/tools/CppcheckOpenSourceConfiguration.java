package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** The configuration of the open source Cppcheck, run by Melnevo on C and C++ code. */
public class CppcheckOpenSourceConfiguration extends CppcheckConfigurationBase {

	/** The path of the check descriptions, relative to this class. */
	private static final String DESCRIPTION_PATH = "cppcheck/descriptions";

	/** Regular expression of the checks that are also run on C code. */
	@ConfigExposed(name = "Cppcheck: Checks enabled for C", description = "Regular expression matching the ids of the "
			+ "Cppcheck checks that are also run on C code (all checks run on C++ code). An empty value runs no "
			+ "check on C code.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> enabledChecksForCRegex = CodeScopeAware.defaultCodeScopeWithValue(".*");

	/** Additional command line arguments of Cppcheck. */
	@ConfigExposed(name = "Cppcheck: Additional arguments", description = "Additional command line arguments passed to "
			+ "Cppcheck (separated by spaces).", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public CodeScopeAware<String> additionalArgs = CodeScopeAware.defaultCodeScopeWithValue("");

	/** Constructor. */
	public CppcheckOpenSourceConfiguration() {
		super(EAnalysisTool.CPPCHECK_INTERNAL);
		declareCodeScopeAware();
	}

	@Override
	protected String getCppCheckMappingsFile() {
		return CppcheckSynchronizer.CPPCHECK_MAPPINGS_FILE;
	}

	@Override
	protected EAnalysisTool getAnalysisTool() {
		return EAnalysisTool.CPPCHECK_INTERNAL;
	}

	@Override
	protected CodeScopeAware<String> getEnabledChecksForCRegex() {
		return enabledChecksForCRegex;
	}

	@Override
	protected CodeScopeAware<String> getAdditionalArgs() {
		return additionalArgs;
	}

	/** Every check applies to all languages of the tool (C and C++). */
	@Override
	protected Set<ELanguage> getSupportedLanguageForCheck(String checkId) {
		return getAnalysisTool().getSupportedLanguages();
	}

	@Override
	protected String getDescriptionPath() {
		return DESCRIPTION_PATH;
	}
}
