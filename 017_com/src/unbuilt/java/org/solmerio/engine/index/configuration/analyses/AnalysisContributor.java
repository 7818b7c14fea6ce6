/*
 * Registers the analysis configuration contributors through the base class hooks, in the order
 * written. Most apply generally; comment analysis is registered as code-only, and the language
 * adjustment configuration is registered only for C++ and Objective-C.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;

/** Contributes all analysis configurations. */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Constructor. */
	public AnalysisContributor() {
		registerContributor(CoreConfiguration::new);

		registerContributor(CoreMetricConfiguration::new);

		registerContributor(StructuringConfiguration::new);

		registerCodeOnlyContributor(CommentAnalysisConfiguration::new);

		registerContributor(CloningConfiguration::new);

		registerContributor(LanguageAdjustmentConfiguration::new, ELanguage.CPP, ELanguage.OBJECTIVE_C);

		registerContributor(FlaggedFindingsConfiguration::new);
	}
}
