package com.melnevo.core.committree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;

/**
 * The commits of a commit tree that became schedulable, the commits pre-announced for later and the commits skipped.
 *
 * @param schedulingHints            the commits to schedule now (with their parents)
 * @param schedulingPreAnnouncements the commits that will become schedulable later
 * @param skippedCommits             the commits that were skipped
 */
public record CommitSchedulingResult(List<CommitDescriptor> schedulingHints,
		List<CommitDescriptor> schedulingPreAnnouncements, List<SkippedCommit> skippedCommits) {

	/** Constructor for a result without skipped commits. */
	public CommitSchedulingResult(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements) {
		this(schedulingHints, schedulingPreAnnouncements, List.of());
	}

	/**
	 * Returns the actions of a change retriever that found these commits: the given change persister is scheduled for
	 * them.
	 */
	public List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> changeRetrieverActions(
			TriggerId<? extends ChangePersisterAnalysisStep> changePersister, Collection<?> addedNodes) {
		List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = new ArrayList<>();
		if (!schedulingHints.isEmpty() || !schedulingPreAnnouncements.isEmpty()) {
			actions.add(new IPostTriggerAction.ScheduleCommits(changePersister, schedulingHints,
					schedulingPreAnnouncements));
		}
		return actions;
	}

	/**
	 * Returns the actions of the given change persister after it persisted a commit: it is scheduled again for these
	 * commits.
	 */
	public List<IPostTriggerAction.IChangePersisterPostTriggerAction> changePersisterPostTriggerActions(
			TriggerId<? extends ChangePersisterAnalysisStep> changePersister) {
		List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = new ArrayList<>();
		if (!schedulingHints.isEmpty() || !schedulingPreAnnouncements.isEmpty()) {
			actions.add(new IPostTriggerAction.ScheduleCommits(changePersister, schedulingHints,
					schedulingPreAnnouncements));
		}
		return actions;
	}

	/**
	 * A skipped commit.
	 *
	 * @param revision         the revision of the commit
	 * @param commitDescriptor the commit
	 */
	public record SkippedCommit(String revision, CommitDescriptor commitDescriptor) {
	}
}
