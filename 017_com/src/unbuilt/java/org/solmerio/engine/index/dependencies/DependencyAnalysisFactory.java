/*
 * Maps an ELanguage to the per-language parts of dependency analysis: a type extractor, a
 * dependency extractor, a variable-write strategy and a file-dependency filtering strategy. Each
 * factory method builds a new object on every call, using a switch or a set lookup on the
 * language. Languages without a dedicated branch get a default object (FakeTypeExtractor,
 * EmptyDependencyExtractor, the NOP strategy or DefaultFileDependencyFilteringStrategy) instead of
 * an exception. One shared unmodifiable set of project module analyzers backs both
 * getProjectModuleAnalyzers and isProjectModule, and the class holds no mutable state.
 */
package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.FakeTypeExtractor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyExtractor;
import org.solmerio.engine.index.dependencies.abap.AbapTypeExtractor;
import org.solmerio.engine.index.dependencies.abap.ddic.AbapDdicDependencyExtractor;
import com.melnevo.index.dependencies.abap.ddic.AbapDdicTypeExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import com.melnevo.index.dependencies.cs.CsDependencyExtractor;
import com.melnevo.index.dependencies.cs.CsTypeExtractor;
import com.melnevo.index.dependencies.cs.VisualStudioProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.gosu.GosuDependencyExtractor;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependencyExtractor;
import com.melnevo.index.dependencies.hana_view.HanaViewTypeExtractor;
import com.melnevo.index.dependencies.iec.StructuredTextDependencyExtractor;
import com.melnevo.index.dependencies.iec.StructuredTextTypeExtractor;
import com.melnevo.index.dependencies.iec.StructuredTextVariableWriteDependencyStrategy;
import org.solmerio.engine.index.dependencies.java.JavaDependencyExtractor;
import org.solmerio.engine.index.dependencies.java.JvmTypeExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptDependencyExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptTypeExtractor;
import com.melnevo.index.dependencies.kotlin.KotlinDependencyExtractor;
import com.melnevo.index.dependencies.matlab.MatlabDependencyExtractor;
import com.melnevo.index.dependencies.matlab.MatlabTypeExtractor;
import com.melnevo.index.dependencies.php.PhpDependencyExtractor;
import com.melnevo.index.dependencies.php.PhpTypeExtractor;
import org.solmerio.engine.index.dependencies.python.PythonDependencyExtractor;
import org.solmerio.engine.index.dependencies.python.PythonTypeExtractor;
import org.solmerio.engine.index.dependencies.simulink.SimulinkDependencyExtractor;
import com.melnevo.index.dependencies.simulink.SimulinkTypeExtractor;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Factory class for creating the necessary components for the dependency
 * analysis of languages.
 */
public class DependencyAnalysisFactory {

	/**
	 * Set of languages for which a nearest neighbor file dependency filtering
	 * strategy should be applied.
	 */
	private static final EnumSet<ELanguage> NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES = EnumSet
			.of(ELanguage.CPP, ELanguage.JAVA);

	/** The set of known project module analyzers. */
	private static final UnmodifiableSet<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = CollectionUtils
			.asUnmodifiableHashSet(new VisualStudioProjectModuleAnalyzer());

	/**
	 * The private constructor means this class is only used through its static methods.
	 */
	private DependencyAnalysisFactory() {
	}

	/**
	 * Creates an ITypeExtractor specific to the given language.
	 * 
	 * @param language     the language for which the extractor is created.
	 * @param contentIndex the content index to use for the analysis
	 * @return the constructed ITypeExtractor.
	 */
	public static ITypeExtractor createTypeExtractor(ELanguage language,
			TokenElementIndex contentIndex) {
		// JAVA, GOSU and KOTLIN share one JvmTypeExtractor, although their dependency extractors
		// below differ. Only the PYTHON branch passes contentIndex on; every other branch ignores
		// it.
		switch (language) {
		case JAVA:
		case GOSU:
		case KOTLIN:
			return new JvmTypeExtractor();
		case CS:
			return new CsTypeExtractor();
		case ABAP:
			return new AbapTypeExtractor();
		case ABAP_DDIC:
			return new AbapDdicTypeExtractor();
		case CPP:
			return new CppTypeExtractor();
		case JAVASCRIPT:
			return new JavascriptTypeExtractor();
		case MATLAB:
			return new MatlabTypeExtractor();
		case PHP:
			return new PhpTypeExtractor();
		case HANA_VIEW:
			return new HanaViewTypeExtractor();
		case IEC61131:
			return new StructuredTextTypeExtractor();
		case PYTHON:
			return new PythonTypeExtractor(contentIndex);
		case SIMULINK:
			return new SimulinkTypeExtractor();
		// Any language not listed above gets a FakeTypeExtractor rather than failing, so callers
		// always receive an extractor.
		default:
			return new FakeTypeExtractor();
		}
	}

	/**
	 * Creates an IDependencyExtractor specific to the given language.
	 * 
	 * @param language the language for which the extractor is created.
	 * @return the constructed IDependencyExtractor.
	 */
	public static IDependencyExtractor createDependencyExtractor(
			ELanguage language) {
		// Unlike the type extractors, each JVM language here has its own extractor class.
		switch (language) {
		case JAVA:
			return new JavaDependencyExtractor();
		case KOTLIN:
			return new KotlinDependencyExtractor();
		case GOSU:
			return new GosuDependencyExtractor();
		case CS:
			return new CsDependencyExtractor();
		case ABAP:
			return new AbapDependencyExtractor();
		case ABAP_DDIC:
			return new AbapDdicDependencyExtractor();
		case CPP:
			return new CppDependencyExtractor();
		case JAVASCRIPT:
			return new JavascriptDependencyExtractor();
		case MATLAB:
			return new MatlabDependencyExtractor();
		case PHP:
			return new PhpDependencyExtractor();
		case HANA_VIEW:
			return new HanaViewDependencyExtractor();
		case IEC61131:
			return new StructuredTextDependencyExtractor();
		case PYTHON:
			return new PythonDependencyExtractor();
		case SIMULINK:
			// The toggle is checked on every call, so changing it only affects extractors created
			// afterwards, not ones already handed out.
			if (EFeatureToggle.DISABLE_SIMULINK_DEPENDENCY_EXTRACTION.isEnabled()) {
				return new EmptyDependencyExtractor();
			} else {
				return new SimulinkDependencyExtractor();
			}
		// Unlisted languages get an EmptyDependencyExtractor, the same class the disabled Simulink
		// case returns.
		default:
			return new EmptyDependencyExtractor();
		}
	}

	/** Creates an {@link IVariableWriteDependencyStrategy} for the given language. */
	public static IVariableWriteDependencyStrategy createVariableWriteDependencyStrategy(ELanguage language) {
		// The switch has a single case and no default; every other language falls out of it and
		// reaches the NOP return below.
		switch(language) {
			case IEC61131:
				return new StructuredTextVariableWriteDependencyStrategy();
		}

		return IVariableWriteDependencyStrategy.NOP;
	}

	/**
	 * Creates an {@link IFileDependencyFilteringStrategy} for the given language.
	 */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(
			ELanguage language) {
		// For example, CPP and JAVA get a NearestNeighborFileDependencyFilteringStrategy, while
		// PYTHON or CS get the default strategy.
		if (NEAREST_NEIGHBOR_FILTERING_STRATEGY_LANGUAGES.contains(language)) {
			return new NearestNeighborFileDependencyFilteringStrategy();
		}

		return new DefaultFileDependencyFilteringStrategy();
	}

	/**
	 * Returns the list of {@link IProjectModuleAnalyzer} supported by the index.
	 */
	public static Set<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		// The same unmodifiable set is returned each time, so callers cannot register further
		// analyzers through it; it holds one VisualStudioProjectModuleAnalyzer.
		return PROJECT_MODULE_ANALYZERS;
	}

	/**
	 * Returns whether the given path represents a module of some analyzable project.
	 */
	public static boolean isProjectModule(String uniformPath) {
		// The single path is wrapped in a one-element set because filterKeys works on a set of
		// keys.
		Set<String> keys = new HashSet<>(Arrays.asList(uniformPath));
		Set<String> filteredKeys = new HashSet<>();
		Set<IProjectModuleAnalyzer> projectModuleAnalyzers = getProjectModuleAnalyzers();
		// The results of all analyzers are unioned, so the path counts as a module when at least
		// one analyzer returns a non-empty result for it.
		for (IProjectModuleAnalyzer projectModuleAnalyzer : projectModuleAnalyzers) {
			filteredKeys.addAll(projectModuleAnalyzer.filterKeys(keys));
		}
		// With the one Visual Studio analyzer, this is true exactly when that analyzer returns a
		// non-empty result for the path.
		return !filteredKeys.isEmpty();
	}
}
