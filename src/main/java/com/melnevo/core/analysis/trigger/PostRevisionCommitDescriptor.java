package com.melnevo.core.analysis.trigger;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Carries post-revision rescheduling requests rather than a real commit; every instance wraps an
 * unbranched descriptor at timestamp 0, so instances differ only in the fields below.
 */
@IndexValueClass(containedInBackup = true)
@SuppressWarnings("unchecked")
public class PostRevisionCommitDescriptor extends CommitDescriptor {

	private static final long serialVersionUID = 1L;

	private final List<CommitDescriptor> postRevisionTriggerHints;
	private final @Nullable String changeRetrieverToReschedule;
	private final boolean runPostBuildCompletenessTriggers;

	public PostRevisionCommitDescriptor() {
		// Timestamp 0 and no branch mark this as a synthetic descriptor, not one read from a
		// repository.
		super(createUnbranchedDescriptor(0L));
		postRevisionTriggerHints = new ArrayList<>();
		changeRetrieverToReschedule = null;
		runPostBuildCompletenessTriggers = false;
	}

	public PostRevisionCommitDescriptor(List<CommitDescriptor> postRevisionTriggerHints,
										@Nullable String changeRetrieverToReschedule, boolean runPostBuildCompletenessTriggers) {
		super(createUnbranchedDescriptor(0L));
		this.changeRetrieverToReschedule = changeRetrieverToReschedule;
		// Copied so later changes to the caller's list do not alter this descriptor.
		this.postRevisionTriggerHints = new ArrayList<>(postRevisionTriggerHints);
		this.runPostBuildCompletenessTriggers = runPostBuildCompletenessTriggers;
	}

	/**
	 * Returns a collection of commit descriptors that hint at the attempt to reschedule rules that should be scheduled after
	 * a new revision has been processed.
	 */
	public UnmodifiableList<CommitDescriptor> getPostRevisionTriggerHints() {
		return CollectionUtils.asUnmodifiable(postRevisionTriggerHints);
	}

	/** Returns the change retriever that needs to be rescheduled, or {@code null}. */
	public @Nullable String getChangeRetrieverToReschedule() {
		return changeRetrieverToReschedule;
	}

	/** Whether the specified commit requests to reschedule post-revision triggers. */
	public static boolean isReschedulePostRevisionTriggers(CommitDescriptor descriptor) {
		// Any other descriptor type, or an instance with no hints, counts as no request.
		return descriptor instanceof PostRevisionCommitDescriptor
				&& !((PostRevisionCommitDescriptor) descriptor).postRevisionTriggerHints.isEmpty();
	}

	/**
	 * Whether the descriptor indicates that the post-build-completeness triggers should be scheduled.
	 */
	public static boolean isSchedulePostBuildCompletenessTriggers(CommitDescriptor descriptor) {
		return descriptor instanceof PostRevisionCommitDescriptor
				&& ((PostRevisionCommitDescriptor) descriptor).runPostBuildCompletenessTriggers;
	}

	/**
	 * Returns a merged {@link PostRevisionCommitDescriptor} representing the union of the trigger hints as well as
	 * the retriever-to-reschedule of {@code commit1} and {@code commit2}.
	 */
	public static PostRevisionCommitDescriptor mergePostRevisionCommitDescriptors(PostRevisionCommitDescriptor commit1,
																				  PostRevisionCommitDescriptor commit2) {
		// The union drops hints present in both inputs, so merging a descriptor with itself yields
		// no duplicates; order of the result is not guaranteed to follow either input.
		Set<CommitDescriptor> mergedPostRevisionTriggerHints = CollectionUtils.unionSet(
				commit1.getPostRevisionTriggerHints(),
				commit2.getPostRevisionTriggerHints());

		String changeRetrieverToReschedule = getMergedChangeRetrieverToReschedule(commit1, commit2);
		// The completeness flag is OR-ed, so a request from either input survives the merge.
		return new PostRevisionCommitDescriptor(new ArrayList<>(mergedPostRevisionTriggerHints),
				changeRetrieverToReschedule,
				commit1.runPostBuildCompletenessTriggers || commit2.runPostBuildCompletenessTriggers);
	}

	/**
	 * Returns the change retriever to reschedule based on the commit descriptors containing change-retriever-to-reschedule
	 * information. At the moment, we expect that only one change retriever can be rescheduled at a time.
	 */
	private static @Nullable String getMergedChangeRetrieverToReschedule(PostRevisionCommitDescriptor commit1,
																		 PostRevisionCommitDescriptor commit2) {
		// Fails with IllegalArgumentException when both name different retrievers, e.g. "a" and
		// "b"; "a" with null, or "a" with "a", passes.
		Preconditions.checkArgument(
				commit1.changeRetrieverToReschedule == null || commit2.changeRetrieverToReschedule == null ||
						Objects.equals(commit1.changeRetrieverToReschedule, commit2.changeRetrieverToReschedule),
				"Requested to reschedule two different change retrievers; this is currently not supported.");

		String changeRetrieverToReschedule;
		// Either both are equal or at most one is non-null here, so preferring commit1 loses
		// nothing; null only when both are null.
		if (commit1.changeRetrieverToReschedule != null) {
			changeRetrieverToReschedule = commit1.changeRetrieverToReschedule;
		} else {
			changeRetrieverToReschedule = commit2.changeRetrieverToReschedule;
		}
		return changeRetrieverToReschedule;
	}
}
