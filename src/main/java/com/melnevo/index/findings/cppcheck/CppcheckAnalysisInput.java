package com.melnevo.index.findings.cppcheck;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppTranslationUnitInputs;

import eu.galriro.check.framework.core.registry.CheckMapping;

/**
 * The input of a cppcheck run (see {@link CppcheckRunner#prepareAndRunCppcheck}).
 *
 * @param tempDirectory
 *            the directory in which the files and configurations are written.
 * @param filesToAnalyze
 *            the files to analyze.
 * @param cppInputsByUniformPath
 *            the preprocessor and compiler inputs of the files to analyze; files without are not analyzed.
 * @param selectedCheckMappings
 *            the selected checks (by check id) per code scope.
 * @param enabledChecksForCRegex
 *            per code scope the regex of the checks enabled for C files.
 * @param additionalArgsParameter
 *            per code scope additional arguments for cppcheck.
 * @param globalCompilerArgumentsPerCodeScope
 *            per code scope compiler arguments for all files (e.g. system include directories).
 * @param cppCheckPremiumEnabled
 *            whether cppcheck premium is used.
 */
public record CppcheckAnalysisInput(File tempDirectory, List<BasicTokenElementInfo> filesToAnalyze,
		Map<String, CppTranslationUnitInputs> cppInputsByUniformPath,
		CodeScopeAware<Map<String, CheckMapping>> selectedCheckMappings, CodeScopeAware<String> enabledChecksForCRegex,
		CodeScopeAware<String> additionalArgsParameter, CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
		boolean cppCheckPremiumEnabled) {
}
