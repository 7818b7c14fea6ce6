/*
 * Registers the indices and change-processor triggers for test impact analysis, test links, test
 * metrics, test history and line coverage integration. configureProjectInternal creates all
 * indices first and then the triggers, and every trigger runs with OUTPUT_ISOLATED concurrency.
 * The information retrieval pieces are the path/term and term/path frequency indices and their
 * synchronizer. They are created only while the
 * DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION feature toggle is off. Registration
 * ignores the project's languages and tools.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.index.report.result.processor.CoverageUnitTempIndex;
import com.melnevo.index.testcoverage.LineCoverageIntegrator;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.CoverageUnitChangeIndex;
import com.melnevo.index.testimpact.CoverageUnitIntegrator;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.TestElementContentSynchronizer;
import com.melnevo.index.testimpact.TestExecutionMerger;
import com.melnevo.index.testimpact.TestHistorySynchronizer;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestLinksSynchronizer;
import com.melnevo.index.testimpact.TestMetricsSynchronizer;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TestInformationRetrievalSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * A configuration which contains all pipeline elements and indices related to
 * test support.
 */
public class TestSupportConfiguration extends AnalysisConfigurationBase {
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// These nine indices are created whatever the feature toggle says.
		proxy.createProjectIndex(MethodIdIndex.class);
		proxy.createProjectIndex(CoverageUnitToMethodsMapIndex.class);
		proxy.createProjectIndex(ImpactedTestsIndex.class);
		proxy.createProjectIndex(CoverageUnitTempIndex.class);
		proxy.createProjectIndex(TestImplementationIndex.class);
		proxy.createProjectIndex(TestLinksIndex.class);
		proxy.createProjectIndex(ExecutionUnitIndex.class);
		proxy.createProjectIndex(CoverageUnitChangeIndex.class);
		proxy.createProjectIndex(CodeToTestPathsMapIndex.class);
		// The toggle is read twice: here for the two frequency indices and below for their
		// synchronizer. Both checks use the same negated condition, so the indices and
		// TestInformationRetrievalSynchronizer are created or skipped together.
		if (!EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			proxy.createProjectIndex(PathTermFrequencyIndex.class);
			proxy.createProjectIndex(TermPathFrequencyIndex.class);
		}
		// Eight synchronizers, mergers and integrators are registered on every call, each
		// output-isolated and without trigger parameters or an explicit scheduling cost.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestLinksSynchronizer.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestMetricsSynchronizer.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestElementContentSynchronizer.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestHistorySynchronizer.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestExecutionMerger.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestImpactSynchronizer.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CoverageUnitIntegrator.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(LineCoverageIntegrator.class)
		                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		// Same condition as the index check above; keep the two in step whenever either is
		// changed.
		if (!EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestInformationRetrievalSynchronizer.class)
			                                  .withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/**
	 * Returns a constant true, as the test gap and work item configurations also do.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * Registers this configuration without consulting the languages or tools arguments, so the
	 * test support setup is identical for any combination of them.
	 */
	@Override
	public void registerQualityIndicators(final ConfigurationTemplate template, final Set<ELanguage> languages,
										  final Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
	}
}
