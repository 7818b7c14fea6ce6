/*
 * Sets up the pre-commit indexes and triggers for a project, deriving the commit tree name, the
 * change persister and the connector id from the single upload type PRE_COMMIT. For templates it
 * only registers itself and adds no quality indicators, and it reports itself as a core
 * configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.DeleteStalePreCommitBranchesTrigger;
import com.melnevo.index.precommit.EligibleBaseRevisionPostAnalysisTrigger;
import com.melnevo.index.precommit.EligibleBaseRevisionsIndex;
import com.melnevo.index.precommit.PreCommitBaseCommitsIndex;
import com.melnevo.index.precommit.PreCommitRequestContentUpdater;
import com.melnevo.index.repository.LanguageMappingSupport;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

/**
 * Sets up the pre-commit analysis: pre-commit requests (uploads of uncommitted changes, see
 * {@link EExternalUploadType#PRE_COMMIT}) are retrieved into their own commit tree and persisted like other external
 * uploads, and their content is applied to their pre-commit branches; analysed commits become eligible base commits;
 * stale pre-commit branches are deleted once a day.
 */
public class PreCommitAnalysisConfiguration extends AnalysisConfigurationBase {

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Every upload-specific name and class below comes from this one value, so the commit
		// tree, the retrieval triggers and the scheduled cleanup stay tied to the same upload
		// type.
		EExternalUploadType uploadType = EExternalUploadType.PRE_COMMIT;
		// The commit tree index is created under the upload type's own commit tree name rather
		// than the default one, which is what keeps pre-commit commits in a separate tree.
		proxy.createProjectIndex(CommitTreeIndex.class, uploadType.getCommitTreeName());
		proxy.createProjectIndex(ActivePreCommitRequestsIndex.class);
		proxy.createProjectIndex(EligibleBaseRevisionsIndex.class);
		proxy.createProjectIndex(PreCommitBaseCommitsIndex.class);

		// Synchronizer, retriever and persister are built from the same upload type, the same way
		// other external uploads are handled; the persister uses default concurrency.
		proxy.createTrigger(ExternalUploadChangeSynchronizer.createChangeSynchronizer(uploadType));
		proxy.createTrigger(ExternalUploadChangeRetrieverBase.createChangeRetriever(uploadType));
		proxy.createTrigger(TriggerBuilder.of(uploadType.getChangePersister()).withDefaultConcurrency());
		// The configured languages are read once here and handed to the updater as a trigger
		// parameter, so the trigger holds the language set as it was when the project was
		// configured.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(PreCommitRequestContentUpdater.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL).setTriggerParameter(
						LanguageMappingSupport.CONFIGURED_LANGUAGE_PARAMETER,
						ITriggerParameter.of(proxy.getAllConfiguredLanguages())));
		// The cleanup is registered as a change retriever under the upload type's connector id,
		// with output-isolated concurrency, and is scheduled with the period given by
		// DeleteStalePreCommitBranchesTrigger.SCHEDULING_INTERVAL.
		proxy.createTrigger(TriggerBuilder
				.ofChangeRetriever(DeleteStalePreCommitBranchesTrigger.class, uploadType.getConnectorId())
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(scheduling -> scheduling
						.setPeriod(DeleteStalePreCommitBranchesTrigger.SCHEDULING_INTERVAL)));
		// Passing all EAnalysisState values registers the step for every outcome of a revision
		// analysis, not only one state.
		proxy.createPostRevisionAnalysisTrigger(TriggerBuilder
				.ofPostRevisionAnalysisStep(EligibleBaseRevisionPostAnalysisTrigger.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL), EAnalysisState.values());
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
