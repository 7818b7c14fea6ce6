/*
 * Copies one commit tree node into a Jackson-serializable snapshot of its revision, timestamps,
 * branch, state text and parent revisions, plus a commit descriptor built from the branch and the
 * adjusted timestamp.
 */
package com.melnevo.service.commit_trees.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The JSON data model for a commit tree node.
 */
public class CommitTreeNodeData {

	@JsonProperty
	private final long adjustedTimestamp;
	@JsonProperty
	private final long originalTimestamp;
	@JsonProperty
	private final String branch;
	@JsonProperty
	final CommitDescriptor commit;
	@JsonProperty
	private final String revision;
	/** {@link CommitState}. */
	@JsonProperty
	private final String state;

	@JsonProperty
	private final List<String> parents = new ArrayList<>();

	/** Constructor. */
	public CommitTreeNodeData(ICommitTreeNode node) {
		this.revision = node.getRevision().getRevision();
		// A node without an adjusted timestamp is stored as -1, and that -1 then also becomes the
		// timestamp of the commit descriptor built below.
		this.adjustedTimestamp = node.getAdjustedTimestamp().orElse(-1L);
		this.originalTimestamp = node.getOriginalTimestamp();
		this.branch = node.getBranchName();
		// This line must stay after the assignments of branch and adjustedTimestamp, because it
		// reads both fields.
		this.commit = new CommitDescriptor(this.branch, this.adjustedTimestamp);
		this.state = node.getState().toString();
		node.getParentRevisions().forEach(parent -> this.parents.add(parent.getRevision()));
	}
}
