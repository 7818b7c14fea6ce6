package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates the {@link DataFlowHeuristicBase data flow heuristic} of a language.
 */
public final class DataFlowHeuristicFactory {

	/** The C-like languages. */
	private static final Set<ELanguage> C_STYLE_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C,
			ELanguage.CPP, ELanguage.CPP_MS_CLI);

	private DataFlowHeuristicFactory() {
		// utility class
	}

	/** Returns whether control flow graphs and data flow can be computed for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return language == ELanguage.ABAP || C_STYLE_LANGUAGES.contains(language);
	}

	/** Creates the heuristic for the entities of a file in the language. */
	public static DataFlowHeuristicBase create(ELanguage language, List<ShallowEntity> entities)
			throws SolmeRioException {
		if (language == ELanguage.ABAP) {
			return new AbapDataFlowHeuristic(entities);
		}
		if (C_STYLE_LANGUAGES.contains(language)) {
			return new CStyleDataFlowHeuristic();
		}
		throw new SolmeRioException("No data flow analysis for language " + language);
	}
}
