package com.melnevo.core.analysis.trigger;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

/**
 * An action that a trigger requests from the scheduler, performed after the trigger completed successfully. The kind of
 * trigger determines which actions it may request (see the nested marker interfaces).
 */
public interface IPostTriggerAction extends Serializable {

	/** Actions a {@link ChangeSynchronizerAnalysisStep} may request. */
	interface IChangeSynchronizerPostTriggerAction extends IPostTriggerAction {
		// marker
	}

	/** Actions a {@link ChangeRetrieverAnalysisStep} may request. */
	interface IChangeRetrieverPostTriggerAction extends IPostTriggerAction {
		// marker
	}

	/** Actions a {@link ChangePersisterAnalysisStep} (or a content updater) may request. */
	interface IChangePersisterPostTriggerAction extends IPostTriggerAction {
		// marker
	}

	/** Actions a {@link PrivilegedTriggerBase} may request. */
	interface IPrivilegedPostTriggerAction extends IPostTriggerAction {
		// marker
	}

	/** Rolls the project back as requested. */
	record RequestRollback(RollbackRequest rollbackRequest) implements IChangeSynchronizerPostTriggerAction,
			IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction, IPrivilegedPostTriggerAction {
	}

	/**
	 * Schedules the given change persister for the given commits (with their parents) and pre-announces the commits it
	 * will be scheduled for later.
	 */
	record ScheduleCommits(TriggerId<? extends ChangePersisterAnalysisStep> changePersister,
			List<CommitDescriptor> commits, List<CommitDescriptor> preAnnouncedCommits)
			implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {
	}

	/** Schedules the given change retriever. */
	record ScheduleChangeRetriever(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever)
			implements IChangeSynchronizerPostTriggerAction {
	}

	/** Schedules the given change synchronizer again at the given time. */
	record ScheduleChangeSynchronizer(TriggerId<? extends ChangeSynchronizerAnalysisStep> changeSynchronizer,
			Instant earliestStart) implements IChangeSynchronizerPostTriggerAction {
	}

	/** Marks the synchronizing trigger as exhausted: it has synchronized everything there is for now. */
	record MarkTriggerExhausted() implements IChangeSynchronizerPostTriggerAction {
	}

	/** Delays further jobs of the trigger's external resource (e.g. after a rate limit) until the given time. */
	record ApplyRateLimitingToTriggerResource(Instant retryAfter) implements IChangeSynchronizerPostTriggerAction,
			IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {
	}

	/** Schedules the triggers that process external data (e.g. uploads) for the new commits. */
	record ScheduleExternalDataTriggers() implements IChangePersisterPostTriggerAction {
	}

	/** Announces that the contents of the given revisions were skipped, with the commits they would have had. */
	record AnnounceContentSkipped(Map<String, CommitDescriptor> commitsByRevision)
			implements IChangePersisterPostTriggerAction {
	}

	/** Announces that the content of the given revision is available. */
	record AnnounceContentAvailable(String revision) implements IChangePersisterPostTriggerAction {
	}

	/** Announces revisions whose artifacts the given change retriever deferred until they are complete. */
	record AnnounceDeferredScan(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever,
			Set<String> deferredRevisions) implements IChangeRetrieverPostTriggerAction {
	}

	/** Removes the pre-announced write of the given store on the given branch. */
	record RemoveStoreWritePreAnnouncement(String branch, String store)
			implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {
	}

	/** Removes pre-announcements that can no longer be fulfilled (e.g. after a rollback). */
	record PruneUnreachablePreAnnouncements() implements IPrivilegedPostTriggerAction {
	}

	/** Discards the scheduled jobs of commits newer than the given timestamps per branch. */
	record DiscardScheduledJobs(Map<String, Long> timestampByBranch) implements IPrivilegedPostTriggerAction {
	}

	/** Schedules the periodic jobs and the repositories' change retrievers of the project again (after a rollback). */
	record SchedulePeriodicJobs() implements IPrivilegedPostTriggerAction {
	}
}
