/*
 * Static factory that picks, per language, the type extractor, dependency extractor,
 * variable-write dependency strategy and file-dependency filtering strategy, each chosen by a
 * switch or an if on the given ELanguage. Its only shared state is the constant set of project
 * module analyzers, which isProjectModule consults and getProjectModuleAnalyzers hands out. The
 * methods are independent of each other and need no call order. The dependency extractor choice
 * for Simulink also depends on a feature toggle read at call time.
 */
package com.melnevo.index.dependencies;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import org.solmerio.engine.index.dependencies.IVariableWriteDependencyStrategy;

import org.solmerio.engine.index.dependencies.ITypeExtractor;

import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;

import org.solmerio.engine.index.dependencies.IDependencyExtractor;

import org.solmerio.engine.index.dependencies.EmptyDependencyExtractor;

import org.solmerio.engine.index.dependencies.abap.AbapDependencyExtractor;
import org.solmerio.engine.index.dependencies.abap.AbapTypeExtractor;
import com.melnevo.index.dependencies.abap.cds.AbapCdsDependencyExtractor;
import com.melnevo.index.dependencies.abap.cds.AbapCdsTypeExtractor;
import org.solmerio.engine.index.dependencies.abap.ddic.AbapDdicDependencyExtractor;
import com.melnevo.index.dependencies.abap.ddic.AbapDdicTypeExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import com.melnevo.index.dependencies.cs.CsDependencyExtractor;
import com.melnevo.index.dependencies.cs.CsTypeExtractor;
import com.melnevo.index.dependencies.cs.VisualStudioProjectModuleAnalyzer;
import com.melnevo.index.dependencies.dart.DartDependencyExtractor;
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
import com.melnevo.index.dependencies.python.PythonTypeExtractor;
import com.melnevo.index.dependencies.simulink.SimulinkDependencyExtractor;
import com.melnevo.index.dependencies.simulink.SimulinkTypeExtractor;
import com.melnevo.index.dependencies.swift.ObjectiveCTypeExtractor;
import com.melnevo.index.dependencies.swift.SwiftTypeExtractor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Factory for {@link ITypeExtractor}s, {@link IDependencyExtractor}s and the
 * related dependency strategies per language.
 */
public class DependencyAnalysisFactory {

	/**
	 * Built once at class load and shared by every caller; it holds a single analyzer, so
	 * isProjectModule effectively asks only that one.
	 */
	private static final UnmodifiableSet<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = CollectionUtils
			.asUnmodifiableHashSet(
					new VisualStudioProjectModuleAnalyzer()
			);

	/**
	 * Only static members are used, so no instance is ever needed.
	 */
	private DependencyAnalysisFactory() {
		// hide constructor
	}

	/**
	 * Creates the {@link ITypeExtractor} for the given {@link ELanguage}. If there is
	 * no specialized type extractor it falls back to the
	 * {@link FakeTypeExtractor}
	 */
	public static ITypeExtractor createTypeExtractor(ELanguage language, TypeExtractionIndexes indexes) {
		// Several languages share one extractor: Gosu, Java and Kotlin all get the JVM extractor
		// here, although the dependency extractor switch below gives each of them its own class.
		TypeExtractorBase typeExtractor = switch (language) {
		case GOSU, JAVA, KOTLIN -> new JvmTypeExtractor();
		case CS -> new CsTypeExtractor();
		case ABAP -> new AbapTypeExtractor();
		case ABAP_DDIC -> new AbapDdicTypeExtractor();
		case ABAP_CDS -> new AbapCdsTypeExtractor();
		// The C family extractor is the one that reads the content index, so indexes must be valid
		// when any of these three languages is passed.
		case CPP, CPP_MS_CLI, C -> new CppTypeExtractor(indexes.contentIndex());
		case JAVASCRIPT -> new JavascriptTypeExtractor();
		case MATLAB -> new MatlabTypeExtractor();
		case PHP -> new PhpTypeExtractor();
		case HANA_VIEW -> new HanaViewTypeExtractor();
		case IEC61131 -> new StructuredTextTypeExtractor();
		// Python needs both the content index and the package paths index.
		case PYTHON -> new PythonTypeExtractor(indexes.contentIndex(), indexes.pythonPackagePathsIndex());
		case SIMULINK -> new SimulinkTypeExtractor();
		case OBJECTIVE_C, OBJECTIVE_CPP -> new ObjectiveCTypeExtractor();
		case SWIFT -> new SwiftTypeExtractor();
		// Any language not listed, Dart included, lands here even though Dart has a dependency
		// extractor below.
		default -> new FakeTypeExtractor();
		};

		return typeExtractor;
	}

	/** Creates the {@link IDependencyExtractor} for the given {@link ELanguage}. */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language) {
		// Each call returns a fresh extractor, and languages not named fall to the empty extractor
		// in the default branch.
		switch (language) {
		case GOSU:
			return new GosuDependencyExtractor();
		case JAVA:
			return new JavaDependencyExtractor();
		case KOTLIN:
			return new KotlinDependencyExtractor();
		case CS:
			return new CsDependencyExtractor();
		case ABAP:
			return new AbapDependencyExtractor();
		case ABAP_DDIC:
			return new AbapDdicDependencyExtractor();
		case ABAP_CDS:
			return new AbapCdsDependencyExtractor();
		case CPP:
		case CPP_MS_CLI:
		case C:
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
			// The toggle is read on every call, so toggling it changes the result of later calls
			// without restarting; when the toggle is on, Simulink gets the empty extractor.
			if (!EFeatureToggle.DISABLE_SIMULINK_DEPENDENCY_EXTRACTION.isEnabled()) {
				return new SimulinkDependencyExtractor();
			}
			// Disabled extraction falls back to empty dependency extractor
			return new EmptyDependencyExtractor();
		case DART:
			return new DartDependencyExtractor();
		default:
			return new EmptyDependencyExtractor();
		}
	}

	/** Creates an {@link IVariableWriteDependencyStrategy} for the respective language. */
	public static IVariableWriteDependencyStrategy createVariableWriteDependencyStrategy(ELanguage language) {
		// IEC 61131 is the only language with a real strategy; every other language shares the NOP
		// constant.
		if (language == ELanguage.IEC61131) {
			return new StructuredTextVariableWriteDependencyStrategy();
		}
		return IVariableWriteDependencyStrategy.NOP;
	}

	/** Creates the {@link IFileDependencyFilteringStrategy} for the given language. */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		IFileDependencyFilteringStrategy strategy;
		// Java, C, C++, C++/CLI and Python share the nearest-neighbor strategy, C# alone gets the
		// project-module aware one, and everything else accepts all dependencies; the fall-through
		// markers only flag the deliberate grouping.
		switch (language) {
		case JAVA:
			// $FALL-THROUGH$
		case CPP:
		case CPP_MS_CLI:
		case C:
			// $FALL-THROUGH$
		case PYTHON:
			strategy = new NearestNeighborFileDependencyFilteringStrategy();
			break;
		case CS:
			strategy = new ProjectModuleAwareFileDependencyFilteringStrategy();
			break;
		default:
			strategy = new AcceptAllFileDependencyFilteringStrategy();
		}

		return strategy;
	}

	/** Returns the set of known {@link IProjectModuleAnalyzer}s. */
	public static Set<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		// Returns the shared unmodifiable set itself, so callers see the same instance each time.
		return PROJECT_MODULE_ANALYZERS;
	}

	/**
	 * Checks whether the given uniform path is a project module.
	 */
	public static boolean isProjectModule(String uniformPath) {
		// The analyzers filter sets of keys, so the single path is wrapped in a one-element set;
		// the path counts as a project module when any analyzer returns at least one key for it,
		// e.g. an empty result from the only analyzer yields false.
		Set<String> keys = new HashSet<>(Arrays.asList(uniformPath));
		Set<String> filteredKeys = new HashSet<>();
		Set<IProjectModuleAnalyzer> projectModuleAnalyzers = getProjectModuleAnalyzers();
		for (IProjectModuleAnalyzer projectModuleAnalyzer : projectModuleAnalyzers) {
			filteredKeys.addAll(projectModuleAnalyzer.filterKeys(keys));
		}
		return !filteredKeys.isEmpty();
	}

}
