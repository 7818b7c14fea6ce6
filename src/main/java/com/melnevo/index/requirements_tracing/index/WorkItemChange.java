package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.Optional;

/**
 * A change of a work item that a connector retrieved from its tool: either an update to a new state or a deletion.
 */
public sealed interface WorkItemChange<T extends MelnevoIssue> extends Serializable
		permits WorkItemUpdate, WorkItemDeletion {

	/** Returns the ID of the changed work item. */
	MelnevoIssueId getWorkItemId();

	/** Returns the user who made the change, if the tool reports one. */
	Optional<String> getAuthor();
}
