/*
 * Analysis step that copies finding-exclusion events into the event index whenever the blacklist
 * index changes. The retriever built in init looks up the uploaded blacklist commit that belongs
 * to the step's scheduling commit, using the read-only staging index and the named commit-tree
 * index. execute then stores that commit's events, which the event index keys by finding ID. init
 * has to run after the index fields are injected and before execute, since execute only works
 * through the retriever.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Synchronizes finding-(un)blacklist events.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class FindingBlacklistEventSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Triggers this step when the blacklist index changes.
	 */
	@DeltaSource(FindingBlacklistIndex.class)
	private IndexDelta<String> blacklistIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex stagingIndex;

	@IndexAccess.Named(name = "finding-exclusion-uploads-commit-tree", mode = EIndexAccessMode.READ_ONLY)
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistEventIndex eventIndex;

	private ExternalUploadIndexValueRetriever<FindingBlacklistCommit> findingBlacklistRetriever;

	// Runs after parameter injection because it needs both stagingIndex and commitTreeIndex to be
	// set; execute fails if this has not run.
	@PostStepParameterInjection
	void init() {
		findingBlacklistRetriever = stagingIndex.valueRetriever(commitTreeIndex);
	}

	@Override
	public void execute() throws Exception {
		// Loads the finding blacklist commit for the scheduling commit of this step.
		Set<FindingBlacklistEvent> blacklistEvents = findingBlacklistRetriever
				.getForAnalysisCommit(getSchedulingCommit())
				.map(FindingBlacklistCommit::getBlacklistEvents).orElse(CollectionUtils.emptySet());

		// When no blacklist commit exists for the scheduling commit, an empty set is passed, so
		// the step writes nothing.
		eventIndex.storeEvents(blacklistEvents);
	}
}
