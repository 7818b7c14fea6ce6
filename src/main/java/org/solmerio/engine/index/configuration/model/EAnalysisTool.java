package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enumeration for tool names */
@ExportToTypeScript
public enum EAnalysisTool {
	/** Melnevo */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true,
			"http://www.melnevo.com/", ELanguage.values()),

	/** Findbugs */
	FINDBUGS("Findbugs/Spotbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://findbugs.sourceforge.net/", ELanguage.JAVA),

	/** StyleCop */
	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://stylecop.codeplex.com/", ELanguage.CS),

	/** RAËX */
	RAEX("RAËX – Roslyn Analyzer Executor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
			true, "https://github.com/cqse/raex", false, ELanguage.CS) {
		// Overrides availability so this tool is hidden unless either feature toggle is on; the
		// check is evaluated on every call.
		@Override
		protected boolean isAvailable() {
			// only available when switched on via feature toggle or in dev mode
			return EFeatureToggle.ENABLE_RAEX.isEnabled() || EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
		}
	},

	/** C# Compiler */
	CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx",
			ELanguage.CS),

	/** FxCop. */
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx",
			ELanguage.CS, ELanguage.VB),

	/** SpCop */
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.spcaf.com/analyzers/spcop/", ELanguage.XML),

	/** Clang SA */
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/", ELanguage.CPP),

	/** Clang-Tidy */
	CLANG_TIDY("Clang-Tidy", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://clang.llvm.org/extra/clang-tidy/",
			false, ELanguage.CPP, ELanguage.OBJECTIVE_C),

	/** PC-Lint */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.gimpel.com/html/pcl.htm", false, ELanguage.CPP),

	/** PyLint */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.pylint.org/",
			ELanguage.PYTHON),

	/** Code Inspector */
	CODE_INSPECTOR("Code Inspector", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm", true,
			ELanguage.ABAP),

	/** JaCoCo */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/",
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.KOTLIN),

	/** Cobertura */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false, "http://cobertura.github.io/cobertura/",
			ELanguage.JAVA, ELanguage.CPP, ELanguage.CS),

	/** OpenCover */
	OPEN_COVER("OpenCover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/OpenCover/opencover",
			ELanguage.CS),

	/** Clover */
	CLOVER("Clover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.atlassian.com/de/software/clover",
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.PHP),
	
	/** gcov */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://gcc.gnu.org/onlinedocs/gcc/Gcov.html",
			ELanguage.CPP),

	/** lcov */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://ltp.sourceforge.net/coverage/lcov.php",
			ELanguage.JAVASCRIPT, ELanguage.CPP),

	/** Coverage.py (must be exported in Cobertura XML format) */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage", ELanguage.PYTHON),

	/** Visual Studio Test Coverage. */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/", ELanguage.CS, ELanguage.CPP, ELanguage.VB),

	/** dotCover */
	DOT_COVER("dotCover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.jetbrains.com/dotcover/",
			ELanguage.CS),

	/** XR.Baboon */
	XR_BABOON("XR.Baboon", EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/inorton/XR.Baboon",
			ELanguage.CS),

	/** Testwell CTC++ Coverage. */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.testwell.fi/ctcdesc.html", ELanguage.CPP),

	/** Bullseye Coverage. */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com", ELanguage.CPP),
	
	/** SAP SCOV Coverage. */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** ESLint */
	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://eslint.org/",
			false, ELanguage.JAVASCRIPT),

	/** TSLint */
	TSLINT("TSLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://palantir.github.io/tslint/",
			false, ELanguage.JAVASCRIPT),

	/** ABAPLint */
	ABAPLINT("ABAPLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://github.com/abaplint/abaplint",
			false, ELanguage.ABAP),


	/**
	 * Finding interface -- no real "tool" in the sense of the other entries
	 */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/**
	 * Findings generated by Roslyn analyzers.
	 */
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://github.com/dotnet/roslyn", ELanguage.CS, ELanguage.VB),

	/** Cppcheck */
	CPPCHECK("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://cppcheck.sourceforge.net/",
			ELanguage.CPP),

	/**
	 * Metric interface -- no real "tool" in the sense of the other entries
	 */
	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** CQSE JavaScript Profiler. */
	PROFILER_COVERAGE("CQSE JavaScript Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.melnevo.com/", ELanguage.JAVASCRIPT),

	/** PL/SQL hierarchical profiler. */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE",
			ELanguage.PLSQL),

	/** Absint Astree */
	ASTREE("Absint Astrée", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm", ELanguage.CPP),

	/** Simulink's Model Advisor */
	MODEL_ADVISOR("Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html", ELanguage.SIMULINK),

	/** SonarLint */
	SONAR_LINT("SonarLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://www.sonarlint.org/",
			ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.PHP),

	/** Parasoft C/C++test */
	PARASOFT_CPP_TEST("Parasoft C/C++test", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS,
			false, "https://www.parasoft.com/products/ctest", ELanguage.CPP),
	
	/** Mypy */
	MYPY("Mypy", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://mypy-lang.org/",
			ELanguage.PYTHON);
	
	/** The name */
	private final String name;

	/** The {@link EAnalysisToolCategory} */
	private final EAnalysisToolCategory category;

	/** Whether the tool is only available for internal purposes */
	private final boolean internal;

	/** The support url */
	private final String url;

	/** The languages the tool supports */
	@ExportAsType("Array<string>")
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/** Whether the tool is enabled by default */
	private final boolean enabledByDefault;

	/** All tools which support a custom external findings input */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(ROSLYN, PARASOFT_CPP_TEST, CUSTOM);

	/** Constructor. */
	private EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		// With this constructor enabledByDefault equals internal, so every tool flagged internal
		// is also enabled by default unless the six argument constructor sets it explicitly.
		this(name, category, internal, url, internal, supportedLanguages);
	}

	/** Constructor. */
	private EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault, ELanguage... supportedLanguages) {
		this.name = name;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// EnumSet drops duplicate languages; an empty varargs list gives a tool that supports
		// nothing.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Returns the name of the analysis tool. */
	public String getName() {
		return name;
	}

	/** Returns the url of the analysis tool. */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the {@link EAnalysisToolCategory} this {@link EAnalysisTool} is
	 * part of.
	 */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/**
	 * Returns whether this {@link EAnalysisTool} is only used internally.
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Returns whether this tool is available. Unavailable tools are treated as
	 * if they did not exist.
	 */
	protected boolean isAvailable() {
		return true;
	}

	/**
	 * Return whether this tool supports at least one of the given languages
	 * <b>and</b> is generally available. This method should be used for
	 * allowing the user to schedule the analysis.
	 */
	public boolean isAvailableAndSupportsOneOf(Collection<ELanguage> languages) {
		// Availability is checked first so a hidden tool is never offered, whatever languages it
		// lists.
		if (!this.isAvailable()) {
			return false;
		}
		// True when at least one language is shared; an empty collection always yields false.
		return !Collections.disjoint(languages, supportedLanguages);
	}

	/**
	 * Returns all {@link EAnalysisTool}s that claim to support the given
	 * language.
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		HashSet<EAnalysisTool> result = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// Relies on isAvailableAndSupportsOneOf, so tools switched off by availability are
			// excluded even if they list the language.
			if (tool.isAvailableAndSupportsOneOf(CollectionUtils.asHashSet(language))) {
				result.add(tool);
			}
		}
		return result;
	}

	/**
	 * Returns whether the tool supports analysis for the given path. The check
	 * is done via the supported {@link ELanguage}s.
	 */
	public boolean supportsAnalysisForPath(String path) {
		// Unlike isAvailableAndSupportsOneOf this ignores availability; a path matching no
		// language gives false.
		Set<ELanguage> answer = CollectionUtils.intersectionSet(ELanguage.getAllLanguagesForPath(path), supportedLanguages);
		return !(answer.isEmpty());
	}

	/** Returns whether the tool is enabled by default. */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}
}
