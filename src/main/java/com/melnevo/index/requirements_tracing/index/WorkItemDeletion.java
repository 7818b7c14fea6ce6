package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serial;
import java.util.Objects;
import java.util.Optional;

/**
 * The deletion of a work item (or its removal from the set of work items a connector imports).
 */
public final class WorkItemDeletion<T extends MelnevoIssue> implements WorkItemChange<T> {

	@Serial
	private static final long serialVersionUID = 1L;

	private final MelnevoIssueId workItemId;

	private final long deletionTimestamp;

	/** Constructor. */
	public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp) {
		this.workItemId = workItemId;
		this.deletionTimestamp = deletionTimestamp;
	}

	@Override
	public MelnevoIssueId getWorkItemId() {
		return workItemId;
	}

	/** Returns when the deletion was noticed. */
	public long getDeletionTimestamp() {
		return deletionTimestamp;
	}

	/** Deletions carry no author. */
	@Override
	public Optional<String> getAuthor() {
		return Optional.empty();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WorkItemDeletion<?> deletion && workItemId.equals(deletion.workItemId)
				&& deletionTimestamp == deletion.deletionTimestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(workItemId, deletionTimestamp);
	}

	@Override
	public String toString() {
		return "Deletion of " + workItemId + " at " + deletionTimestamp;
	}
}
