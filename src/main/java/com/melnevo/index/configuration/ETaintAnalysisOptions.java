package com.melnevo.index.configuration;

import java.util.EnumSet;
import java.util.Set;

/**
 * The switchable options of the taint analysis. {@link TaintAnalysisConfiguration} collects the
 * enabled ones and hands each analysis runner only those options it reads (see
 * {@link #filterOptionsFor(Class, Set)}).
 * <p>
 * The runners are named by their simple class names, so this enum does not depend on the
 * dataflow package.
 */
public enum ETaintAnalysisOptions {

	/** Track field changes of called methods even if the field is not referenced in the caller. */
	SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(Runner.GRAPH_GENERATION),

	/** Store a partial method taint graph if the generation is aborted. */
	STORE_PARTIAL_GRAPH_ON_ABORT(Runner.GRAPH_GENERATION),

	/** Assume that methods without implementation do not propagate taints. */
	ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(Runner.GRAPH_GENERATION),

	/** Assume that calls to SAP library methods do not propagate taints. */
	IGNORE_CALLS_TO_SAP_LIBRARY(Runner.GRAPH_GENERATION),

	/** Parameters (except EXPORTING) of RFC enabled function modules are taint sources. */
	TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE(Runner.GRAPH_GENERATION, Runner.TAINT_ANALYSIS),

	/** EXPORTING parameters of RFC enabled function modules are taint sources. */
	TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE(Runner.GRAPH_GENERATION,
			Runner.TAINT_ANALYSIS);

	/** Simple class names of the runners that read the options. */
	private static final class Runner {
		private static final String GRAPH_GENERATION = "MethodTaintGraphGenerationAnalysisRunner";
		private static final String TAINT_ANALYSIS = "TaintAnalysisRunner";
	}

	/** Simple class names of the runners that read this option. */
	private final Set<String> runnerNames;

	ETaintAnalysisOptions(String... runnerNames) {
		this.runnerNames = Set.of(runnerNames);
	}

	/** Returns whether the given runner class reads this option. */
	public boolean isUsedBy(Class<?> runnerClass) {
		return runnerNames.contains(runnerClass.getSimpleName());
	}

	/** Returns the options of the given set that the given runner class reads. */
	public static EnumSet<ETaintAnalysisOptions> filterOptionsFor(Class<?> runnerClass,
			Set<ETaintAnalysisOptions> options) {
		EnumSet<ETaintAnalysisOptions> result = EnumSet.noneOf(ETaintAnalysisOptions.class);
		for (ETaintAnalysisOptions option : options) {
			if (option.isUsedBy(runnerClass)) {
				result.add(option);
			}
		}
		return result;
	}
}
