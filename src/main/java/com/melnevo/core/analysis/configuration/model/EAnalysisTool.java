/*
 * Catalogs analysis tools as enum constants, each fixing a display name, a category, an internal
 * flag, a reference URL, a default-enabled flag and the set of languages it covers. The two
 * constructors fill these fields once per constant while the enum initializes, and the shorter one
 * derives the default-enabled flag from the internal flag. Availability is a separate, live
 * question: three constants override isAvailable to consult feature toggles, and
 * isAvailableAndSupportsOneOf and getAllToolsFor combine that answer with the language set. The
 * static lookups walk values() in declaration order, so the order of the constants decides which
 * match fromName returns first.
 */
package com.melnevo.core.analysis.configuration.model;

import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;

import com.melnevo.commons.docs.MelnevoDocsReference;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Values are persisted in the index and in backups, so renaming or removing a constant breaks
 * stored data.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAnalysisTool {

	/**
	 * Constant order is declaration order for values(), which also drives the lookup order of
	 * fromName and getAllToolsFor.
	 */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "https://www.quality-platform.example/",
			ELanguage.values()), FINDBUGS("Findbugs/Spotbugs",
					EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false, "https://findbugs.sourceforge.net/",
					ELanguage.JAVA), STYLECOP("StyleCop",
							EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
							"https://github.com/DotNetAnalyzers/StyleCopAnalyzers",
							ELanguage.CS), RAEX("RAËX – Roslyn Analyzer Executor",
									EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
									"https://code.example/roslyn-analyzer-executor", false, ELanguage.CS) {
										// Available only when either the RAEX toggle or developer
										// mode is switched on.
										@Override
										public boolean isAvailable() {
											// The toggles are read on each call instead of being
											// captured in a field, so the answer follows whatever
											// the toggles report at that moment. RAEX is declared
											// internal with enabledByDefault false, so
											// isEnabledByDefault stays false even while this
											// returns true. getAlwaysAvailableTools leaves RAEX
											// out because it is internal and not MELNEVO.
											return EFeatureToggle.ENABLE_RAEX.isEnabled()
													|| EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
										}
									}, CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS,
											false,
											"https://msdn.microsoft.com/en-us/library/ms228296.aspx",
											ELanguage.CS), FXCOP("FxCop",
													EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
													"https://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx",
													ELanguage.CS, ELanguage.VB), CLANG("Clang Static Analyzer",
															EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
															false, "https://clang-analyzer.llvm.org/", ELanguage.CPP,
															ELanguage.CPP_MS_CLI, ELanguage.C), CLANG_TIDY("Clang-Tidy",
																	EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																	true, "https://clang.llvm.org/extra/clang-tidy/",
																	false, ELanguage.CPP, ELanguage.CPP_MS_CLI,
																	ELanguage.C, ELanguage.OBJECTIVE_C,
																	ELanguage.OBJECTIVE_CPP), PC_LINT("PC-Lint",
																			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																			false, "https://www.gimpel.com/html/pcl.htm",
																			false, ELanguage.CPP, ELanguage.CPP_MS_CLI,
																			ELanguage.C), PYLINT("Pylint",
																					EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																					false, "https://pylint.pycqa.org/",
																					ELanguage.PYTHON), CODE_INSPECTOR(
																							"Code Inspector",
																							EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																							false,
																							"https://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm",
																							true,
																							ELanguage.ABAP), JACOCO(
																									"JaCoCo",
																									EAnalysisToolCategory.TEST_COVERAGE,
																									false,
																									"https://www.eclemma.org/jacoco/",
																									ELanguage.JAVA,
																									ELanguage.GROOVY,
																									ELanguage.KOTLIN), COBERTURA(
																											"Cobertura",
																											EAnalysisToolCategory.TEST_COVERAGE,
																											false,
																											"https://cobertura.github.io/cobertura/",
																											ELanguage.JAVA,
																											ELanguage.CPP,
																											ELanguage.CPP_MS_CLI,
																											ELanguage.C,
																											ELanguage.CS), OPEN_COVER(
																													"OpenCover",
																													EAnalysisToolCategory.TEST_COVERAGE,
																													false,
																													"https://github.com/OpenCover/opencover",
																													ELanguage.CS), CLOVER(
																															"Clover",
																															EAnalysisToolCategory.TEST_COVERAGE,
																															false,
																															"https://www.atlassian.com/de/software/clover",
																															ELanguage.JAVA,
																															ELanguage.GROOVY,
																															ELanguage.PHP), GCOV(
																																	"gcov",
																																	EAnalysisToolCategory.TEST_COVERAGE,
																																	false,
																																	"https://gcc.gnu.org/onlinedocs/gcc/Gcov.html",
																																	ELanguage.CPP,
																																	ELanguage.CPP_MS_CLI,
																																	ELanguage.C), LCOV(
																																			"lcov",
																																			EAnalysisToolCategory.TEST_COVERAGE,
																																			false,
																																			"https://ltp.sourceforge.net/coverage/lcov.php",
																																			ELanguage.JAVASCRIPT,
																																			ELanguage.CPP,
																																			ELanguage.CPP_MS_CLI,
																																			ELanguage.C), COVERAGE_PY(
																																					"coverage.py (Cobertura format)",
																																					EAnalysisToolCategory.TEST_COVERAGE,
																																					false,
																																					"https://pypi.python.org/pypi/coverage",
																																					ELanguage.PYTHON), VISUALSTUDIO_TESTCOVERAGE(
																																							"Visual Studio Test Coverage",
																																							EAnalysisToolCategory.TEST_COVERAGE,
																																							false,
																																							"https://msdn.microsoft.com/en-us/vstudio/",
																																							ELanguage.CS,
																																							ELanguage.CPP,
																																							ELanguage.CPP_MS_CLI,
																																							ELanguage.C,
																																							ELanguage.VB), DOT_COVER(
																																									"dotCover",
																																									EAnalysisToolCategory.TEST_COVERAGE,
																																									false,
																																									"https://www.jetbrains.com/dotcover/",
																																									ELanguage.CS), XR_BABOON(
																																											"XR.Baboon",
																																											EAnalysisToolCategory.TEST_COVERAGE,
																																											false,
																																											"https://code.example/xr-baboon",
																																											ELanguage.CS), CTC_TESTCOVERAGE(
																																													"CTC Test Coverage",
																																													EAnalysisToolCategory.TEST_COVERAGE,
																																													false,
																																													"https://www.testwell.fi/ctcdesc.html",
																																													ELanguage.CPP,
																																													ELanguage.CPP_MS_CLI,
																																													ELanguage.C), BULLSEYE_TESTCOVERAGE(
																																															"Bullseye Test Coverage",
																																															EAnalysisToolCategory.TEST_COVERAGE,
																																															false,
																																															"https://www.bullseye.com",
																																															ELanguage.CPP,
																																															ELanguage.CPP_MS_CLI,
																																															ELanguage.C), SAP_SCOV(
																																																	"SAP SCOV",
																																																	EAnalysisToolCategory.TEST_COVERAGE,
																																																	false,
																																																	"https://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
																																																	ELanguage.ABAP), KUBE_SCORE(
																																																			"kube-score",
																																																			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																			true,
																																																			"https://kube-score.com/",
																																																			true,
																																																			ELanguage.KUBERNETES), ESLINT(
																																																					"ESLint",
																																																					EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																					true,
																																																					"https://eslint.org/",
																																																					false,
																																																					ELanguage.JAVASCRIPT), ABAPLINT(
																																																							"ABAPLint",
																																																							EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																							true,
																																																							"https://github.com/abaplint/abaplint",
																																																							false,
																																																							ELanguage.ABAP), CUSTOM(
																																																									"Custom External Findings",
																																																									EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																									false,
																																																									MelnevoDocsReference
																																																											.getDocsUrl(
																																																													"reference/ui/project/external-findings-descriptions"),
																																																									ELanguage.values()), ROSLYN(
																																																											"Roslyn Analyzer Findings",
																																																											EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																											false,
																																																											"https://github.com/dotnet/roslyn",
																																																											ELanguage.CS,
																																																											ELanguage.VB), CPPCHECK(
																																																													"Cppcheck Report Uploads",
																																																													EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																													false,
																																																													"https://cppcheck.sourceforge.net/",
																																																													ELanguage.CPP,
																																																													ELanguage.CPP_MS_CLI,
																																																													ELanguage.C), CPPCHECK_INTERNAL(
																																																															"Cppcheck",
																																																															EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																															true,
																																																															"https://cppcheck.sourceforge.net/",
																																																															false,
																																																															ELanguage.CPP,
																																																															ELanguage.CPP_MS_CLI,
																																																															ELanguage.C) {
																																																														// Hidden whenever the premium license toggle is on,
																																																														// so it and CPPCHECK_PREMIUM are never both
																																																														// available.
																																																														@Override
																																																														public boolean isAvailable() {
																																																															// getAllToolsFor asks isAvailable for every tool. A
																																																															// query for C, CPP or CPP_MS_CLI therefore returns
																																																															// exactly one of CPPCHECK_INTERNAL and
																																																															// CPPCHECK_PREMIUM, chosen by this toggle. The
																																																															// external CPPCHECK constant has no override, so it
																																																															// is returned in both cases.
																																																															return !EFeatureToggle.CPPCHECK_PREMIUM_LICENSED
																																																																	.isEnabled();
																																																														}
																																																													}, CPPCHECK_PREMIUM(
																																																															"Cppcheck Premium",
																																																															EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																															true,
																																																															"https://cppcheck.sourceforge.net/",
																																																															false,
																																																															ELanguage.CPP,
																																																															ELanguage.CPP_MS_CLI,
																																																															ELanguage.C) {
																																																														// Available only under the premium license toggle,
																																																														// the exact opposite of CPPCHECK_INTERNAL.
																																																														@Override
																																																														public boolean isAvailable() {
																																																															// CPPCHECK_INTERNAL and this constant are both
																																																															// internal, so getAlwaysAvailableTools excludes them
																																																															// whichever way the toggle is set. fromName still
																																																															// finds this constant by its readable name while it
																																																															// is unavailable.
																																																															return EFeatureToggle.CPPCHECK_PREMIUM_LICENSED
																																																																	.isEnabled();
																																																														}
																																																													}, CUSTOM_METRICS(
																																																															"Custom External Metrics",
																																																															EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																															false,
																																																															MelnevoDocsReference
																																																																	.getDocsUrl(
																																																																			"reference/ui/project/external-metric-descriptions/"),
																																																															ELanguage.values()), PLSQL_HPROF(
																																																																	"PL/SQL Hierarchical Profiler",
																																																																	EAnalysisToolCategory.TEST_COVERAGE,
																																																																	false,
																																																																	"https://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE",
																																																																	ELanguage.PLSQL), ASTREE(
																																																																			"Absint Astrée",
																																																																			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																			false,
																																																																			"https://www.absint.com/astree/index.htm",
																																																																			ELanguage.CPP,
																																																																			ELanguage.CPP_MS_CLI,
																																																																			ELanguage.C), MODEL_ADVISOR(
																																																																					"Model Advisor",
																																																																					EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																					false,
																																																																					"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html",
																																																																					ELanguage.SIMULINK), SONAR_LINT(
																																																																							"SonarLint",
																																																																							EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																							true,
																																																																							"https://www.sonarlint.org/",
																																																																							true,
																																																																							ELanguage.JAVA,
																																																																							ELanguage.KOTLIN,
																																																																							ELanguage.PHP,
																																																																							ELanguage.CS,
																																																																							ELanguage.JAVASCRIPT), PARASOFT_CPP_TEST(
																																																																									"Parasoft C/C++test",
																																																																									EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																									false,
																																																																									"https://www.parasoft.com/products/ctest",
																																																																									ELanguage.CPP,
																																																																									ELanguage.CPP_MS_CLI,
																																																																									ELanguage.C), MYPY(
																																																																											"Mypy",
																																																																											EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																											false,
																																																																											"https://mypy-lang.org/",
																																																																											ELanguage.PYTHON), FORTIFY(
																																																																													"Fortify",
																																																																													EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																													false,
																																																																													"https://www.microfocus.com/en-us/cyberres/application-security/static-code-analyzer",
																																																																													ELanguage.ABAP,
																																																																													ELanguage.C,
																																																																													ELanguage.COBOL,
																																																																													ELanguage.CPP,
																																																																													ELanguage.CS,
																																																																													ELanguage.DART,
																																																																													ELanguage.GO,
																																																																													ELanguage.JAVA,
																																																																													ELanguage.JAVASCRIPT,
																																																																													ELanguage.KOTLIN,
																																																																													ELanguage.OBJECTIVE_C,
																																																																													ELanguage.OBJECTIVE_CPP,
																																																																													ELanguage.PHP,
																																																																													ELanguage.PLSQL,
																																																																													ELanguage.PYTHON,
																																																																													ELanguage.SWIFT,
																																																																													ELanguage.TSQL,
																																																																													ELanguage.LINE,
																																																																													ELanguage.VB), JQASSISTANT(
																																																																															"jQAssistant",
																																																																															EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS,
																																																																															false,
																																																																															"https://jqassistant.org/",
																																																																															ELanguage.JAVA,
																																																																															ELanguage.JAVASCRIPT), SWIFT_LINT(
																																																																																	"SwiftLint",
																																																																																	EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																	true,
																																																																																	"https://github.com/realm/SwiftLint",
																																																																																	false,
																																																																																	ELanguage.SWIFT), SEMGREP(
																																																																																			"Gitlab SAST/Semgrep",
																																																																																			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																			true,
																																																																																			"https://semgrep.dev",
																																																																																			false,
																																																																																			ELanguage.C,
																																																																																			ELanguage.CPP,
																																																																																			ELanguage.CPP_MS_CLI,
																																																																																			ELanguage.CS,
																																																																																			ELanguage.GO,
																																																																																			ELanguage.JAVA,
																																																																																			ELanguage.JAVASCRIPT,
																																																																																			ELanguage.KOTLIN,
																																																																																			ELanguage.SWIFT,
																																																																																			ELanguage.PYTHON,
																																																																																			ELanguage.OBJECTIVE_C,
																																																																																			ELanguage.OBJECTIVE_CPP), POWERSHELL_SCRIPT_ANALYZER(
																																																																																					"PowerShellScriptAnalyzer",
																																																																																					EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																					true,
																																																																																					"https://github.com/PowerShell/PSScriptAnalyzer",
																																																																																					ELanguage.POWERSHELL), SECURITY_CODE_SCAN(
																																																																																							"Security Code Scan",
																																																																																							EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																							true,
																																																																																							"https://github.com/dotnetarium/DotnetariumSCS",
																																																																																							ELanguage.CS), SONARQUBE(
																																																																																									"SonarQube",
																																																																																									EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																									false,
																																																																																									"https://www.sonarsource.com/products/sonarqube/",
																																																																																									ELanguage.ABAP,
																																																																																									ELanguage.C,
																																																																																									ELanguage.CS,
																																																																																									ELanguage.CPP,
																																																																																									ELanguage.COBOL,
																																																																																									ELanguage.DART,
																																																																																									ELanguage.GO,
																																																																																									ELanguage.JAVA,
																																																																																									ELanguage.JAVASCRIPT,
																																																																																									ELanguage.KOTLIN,
																																																																																									ELanguage.KUBERNETES,
																																																																																									ELanguage.LINE,
																																																																																									ELanguage.OBJECTIVE_C,
																																																																																									ELanguage.PHP,
																																																																																									ELanguage.PLSQL,
																																																																																									ELanguage.PYTHON,
																																																																																									ELanguage.SWIFT,
																																																																																									ELanguage.TSQL,
																																																																																									ELanguage.VB), FLAKE8(
																																																																																											"Flake8",
																																																																																											EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																											true,
																																																																																											"https://flake8.pycqa.org",
																																																																																											ELanguage.PYTHON), BANDIT(
																																																																																													"Bandit",
																																																																																													EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																													true,
																																																																																													"https://bandit.readthedocs.io/",
																																																																																													ELanguage.PYTHON), DART_LINT(
																																																																																															"Dart Linter",
																																																																																															EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																															true,
																																																																																															"https://github.com/dart-lang/linter",
																																																																																															ELanguage.DART), GOLANG_CI_LINT(
																																																																																																	"Golangci-lint",
																																																																																																	EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																																	true,
																																																																																																	" https://golangci-lint.run",
																																																																																																	true,
																																																																																																	ELanguage.GO), PHPSTAN(
																																																																																																			"PHPStan",
																																																																																																			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																																			true,
																																																																																																			"https://phpstan.org/",
																																																																																																			ELanguage.PHP), HORUSEC(
																																																																																																			"Horusec",
																																																																																																			EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
																																																																																																			true,
																																																																																																			"https://horusec.io",
																																																																																																			false,
																																																																																																			ELanguage.CS,
																																																																																																			ELanguage.JAVA,
																																																																																																			ELanguage.JAVASCRIPT,
																																																																																																			ELanguage.KOTLIN,
																																																																																																			ELanguage.SWIFT);

	/**
	 * Also the key for fromName, so two constants must not share a name that differs only in case.
	 */
	private final String readableName;

	/**
	 * Only stored and returned by getCategory. No method in this enum filters or branches on it,
	 * so grouping tools by category, for example picking the TEST_COVERAGE ones, is left to
	 * callers.
	 */
	private final EAnalysisToolCategory category;

	/**
	 * Set per constant and never changed. getAlwaysAvailableTools keeps a tool only when this is
	 * false or the tool is MELNEVO. The five-argument constructor also copies this flag into
	 * enabledByDefault.
	 */
	private final boolean internal;

	/**
	 * Most constants give a literal. CUSTOM and CUSTOM_METRICS compute theirs through
	 * MelnevoDocsReference.getDocsUrl while the enum initializes, so a failure in that call
	 * surfaces as a failure to load the whole enum.
	 */
	private final String url;

	/**
	 * Constants that pass ELanguage.values() support every language, including ones added later.
	 */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Either passed explicitly through the six-argument constructor or copied from internal by the
	 * five-argument one. Examples traced from the declarations: CODE_INSPECTOR is external yet
	 * passes true, so it is enabled by default. ESLINT is internal yet passes false. FLAKE8 uses
	 * the short form with internal true, so it ends up enabled by default.
	 */
	private final boolean enabledByDefault;

	/**
	 * Mutable set; callers that change it affect every later reader.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(ROSLYN, PARASOFT_CPP_TEST,
			CUSTOM, FORTIFY, SONARQUBE);

	/** Internal tools are enabled by default, external ones are not. */
	private EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean isInternal, String url,
			ELanguage... supportedLanguages) {
		// Passes isInternal twice, so an internal tool is enabled by default and an external one
		// is not.
		this(readableName, category, isInternal, url, isInternal, supportedLanguages);
	}

	/**
	 * Invoked directly by constants that declare an explicit default flag, and through the
	 * five-argument constructor by the rest. Like any enum constructor it runs once per constant,
	 * in declaration order, while the class initializes. That happens before the static
	 * CUSTOM_FINDINGS_TOOLS set is assigned, so it must not read that field.
	 */
	private EAnalysisTool(String readableName, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault, ELanguage... supportedLanguages) {
		// Java runs the supportedLanguages field initializer before this body, so each constant
		// starts with its own empty EnumSet, which the addAll below fills. The other fields are
		// final and assigned only here, which fixes each constant's attributes once the enum is
		// loaded.
		this.readableName = readableName;
		this.category = category;
		this.internal = internal;
		this.url = url;
		// With no languages given the set stays empty, and isAvailableAndSupportsOneOf,
		// getAllToolsFor and supportsAnalysisForPath would then never match that tool. A null
		// element in the array makes the EnumSet insertion throw NullPointerException, which
		// aborts loading of the whole enum.
		this.enabledByDefault = enabledByDefault;
		// A duplicated language in the varargs is stored once.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/**
	 * This is the exact key fromName compares against. fromName(tool.getReadableName()) returns
	 * the same tool as long as no earlier constant has a name equal to it ignoring case. It is a
	 * display string, not the constant name: CUSTOM reads "Custom External Findings".
	 */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * CUSTOM and CUSTOM_METRICS return the docs location computed once when the enum loaded, not
	 * one looked up per call.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * One of the EAnalysisToolCategory values passed at declaration. For example, every constant
	 * from JACOCO through SAP_SCOV, plus PLSQL_HPROF, carries TEST_COVERAGE.
	 */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/**
	 * Independent of availability. RAEX, CPPCHECK_INTERNAL and CPPCHECK_PREMIUM are internal yet
	 * can report isAvailable false, while every other internal tool, such as ESLINT, is always
	 * available.
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Constants with a body override this to gate availability on feature toggles.
	 */
	public boolean isAvailable() {
		// Every constant declared without a body, MELNEVO included, inherits this and is
		// unconditionally available. Only RAEX, CPPCHECK_INTERNAL and CPPCHECK_PREMIUM override
		// it. Those three are anonymous subclasses, so their getClass() is not EAnalysisTool
		// itself; code that needs the enum type should use getDeclaringClass().
		return true;
	}

	/**
	 * Returns false for an empty collection even when the tool is available.
	 */
	public boolean isAvailableAndSupportsOneOf(Collection<ELanguage> languages) {
		// Availability is checked before the languages are touched, so an unavailable tool returns
		// false even for a null collection. An available tool iterates the collection, and a null
		// collection then throws NullPointerException.
		if (!isAvailable()) {
			// The toggle gate wins over the languages: RAEX asked about CS returns false here
			// whenever both of its toggles are off.
			return false;
		}

		// Walks the caller's collection in its own order and stops at the first supported
		// language. Example: SONAR_LINT with [PYTHON, JAVA] misses PYTHON, hits JAVA on the second
		// element and returns true.
		for (ELanguage language : languages) {
			// EnumSet.contains answers false for a null element rather than throwing, so null
			// entries in the collection are simply skipped.
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}

		// Reached when the collection is empty or none of its languages is in supportedLanguages.
		return false;
	}

	/**
	 * Throws if language is null, since EnumSet.of rejects null.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// Wraps the one language in a single-element set and delegates. Traced for PYTHON:
		// MELNEVO, CUSTOM and CUSTOM_METRICS match through ELanguage.values(). PYLINT,
		// COVERAGE_PY, MYPY, FORTIFY, SEMGREP, SONARQUBE, FLAKE8 and BANDIT list PYTHON
		// explicitly. None of these overrides isAvailable, so all eleven are returned.
		return getAllToolsFor(EnumSet.of(language));
	}

	/**
	 * Checks each language on its own; a tool is added if any one matches, and an empty set yields
	 * an empty result.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(Set<ELanguage> languages) {
		// An EnumSet keeps the result in declaration order and ignores repeated adds. That matters
		// because the inner loop can reach the same tool once per matching language.
		EnumSet<EAnalysisTool> result = EnumSet.noneOf(EAnalysisTool.class);
		// values() yields a new array on each call. The double loop costs one availability check,
		// one small set allocation and one lookup per tool and language pair.
		for (EAnalysisTool tool : values()) {
			for (ELanguage language : languages) {
				// Each language is wrapped in its own one-element set, so a tool joins the result
				// when it is available and supports at least one of the given languages. Example:
				// for {SWIFT, PHP}, CLOVER fails on SWIFT, passes on PHP and is added.
				if (tool.isAvailableAndSupportsOneOf(CollectionUtils.asHashSet(language))) {
					// There is no break after the add, so the remaining languages are still
					// checked for this tool; the set absorbs the repeats.
					result.add(tool);
				}
			}
		}
		// A fresh EnumSet on every call, so a caller may change it without affecting other callers
		// or the constants.
		return result;
	}

	/**
	 * The EnumSet field is written only in the constructor. It is handed out through
	 * CollectionUtils.asUnmodifiable rather than directly, so callers get the UnmodifiableSet type
	 * instead of the field itself.
	 */
	public UnmodifiableSet<ELanguage> getSupportedLanguages() {
		return CollectionUtils.asUnmodifiable(supportedLanguages);
	}

	/** Returns whether the tool analyzes the file of the given path, i.e. supports a language of its extension. */
	public boolean supportsAnalysisForPath(String path) {
		// Returns true as soon as one language reported for the path is supported, and false when
		// the path yields no language at all. Unlike isAvailableAndSupportsOneOf it does not ask
		// isAvailable, so it can be true for a toggled-off tool such as CPPCHECK_PREMIUM.
		// Constants built from ELanguage.values() match any path that yields at least one
		// language.
		return ELanguage.getAllLanguagesForPath(path).stream().anyMatch(supportedLanguages::contains);
	}

	/**
	 * Reports the stored flag alone and does not consult isAvailable; the three toggle-gated
	 * constants all declare false.
	 */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	/**
	 * Matches the readable name case-insensitively, not the constant name; returns null when
	 * nothing matches or name is null.
	 */
	public static EAnalysisTool fromName(String name) {
		// Scans in declaration order and returns the first match. If two readable names ever
		// differed only in case, the earlier constant would always win.
		for (EAnalysisTool analysisTool : values()) {
			// equalsIgnoreCase returns false for a null argument, which is how a null name falls
			// through to the end. Matching is on readable names: fromName("eslint") and
			// fromName("ESLINT") both give ESLINT because its readable name is "ESLint", while
			// fromName("SONAR_LINT") gives null. Likewise "Cppcheck" gives CPPCHECK_INTERNAL, not
			// CPPCHECK, and availability is not checked.
			if (analysisTool.readableName.equalsIgnoreCase(name)) {
				return analysisTool;
			}
		}
		// No exception for an unknown name, so callers must handle the null themselves.
		return null;
	}

	/**
	 * Keeps every external tool plus MELNEVO; every other internal tool is left out, whatever
	 * isAvailable says.
	 */
	public static Set<EAnalysisTool> getAlwaysAvailableTools() {
		// EnumSet.allOf visits every constant. The filter keeps external tools such as FINDBUGS,
		// CUSTOM and SONARQUBE and drops internal ones such as ESLINT, RAEX and CPPCHECK_PREMIUM.
		// Collectors.toSet makes no promise about the set's type, mutability or iteration order,
		// so unlike getAllToolsFor the result is not an EnumSet in declaration order.
		return EnumSet.allOf(EAnalysisTool.class).stream()
				.filter(tool -> !tool.isInternal() || tool == EAnalysisTool.MELNEVO).collect(Collectors.toSet());
	}
}
