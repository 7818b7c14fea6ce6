/*
 * Builds a Jackson-serializable snapshot of one commit graph node plus one level of neighbours.
 * The public converting constructor marks the given node as root. The private constructor copies
 * name, branch, message and times, and maps parents and successors into child dumps only for that
 * root. Child dumps get null neighbour lists, so the recursion stops after one level even for deep
 * or cyclic graphs. The JsonCreator constructor rebuilds a dump from JSON by storing each value as
 * given.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.CommitGraphNode;

import java.time.ZonedDateTime;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

public class CommitGraphNodeDump {

	@JsonProperty
	public final String name;

	@JsonProperty
	public final String message;

	@JsonProperty
	public final long commitTimestamp;

	@JsonProperty
	public final ZonedDateTime authorTime;

	@JsonProperty
	public final String branchName;

	@JsonProperty
	public final @Nullable List<CommitGraphNodeDump> parents;

	@JsonProperty
	public final @Nullable List<CommitGraphNodeDump> successors;

	/**
	 * Lists are stored exactly as read, so a child dump read back from JSON keeps its null parents
	 * and successors.
	 */
	@JsonCreator
	public CommitGraphNodeDump(@JsonProperty String name, @JsonProperty String message,
							   @JsonProperty long commitTimestamp, @JsonProperty ZonedDateTime authorTime,
							   @JsonProperty String branchName, @JsonProperty List<CommitGraphNodeDump> parents,
							   @JsonProperty @Nullable List<CommitGraphNodeDump> successors) {
		this.name = name;
		this.message = message;
		this.commitTimestamp = commitTimestamp;
		this.authorTime = authorTime;
		this.branchName = branchName;
		this.parents = parents;
		this.successors = successors;
	}

	/**
	 * Converts a {@link CommitGraphNode} together with its direct parent and successor nodes to this representation.
	 */
	public CommitGraphNodeDump(CommitGraphNode commitGraphNode) {
		this(commitGraphNode, true);
	}

	private CommitGraphNodeDump(CommitGraphNode commitGraphNode, boolean isRoot) {
		name = commitGraphNode.getName();
		branchName = commitGraphNode.getBranchName();
		message = commitGraphNode.getCommitMessage();
		commitTimestamp = commitGraphNode.getCommitTimestamp();
		authorTime = commitGraphNode.getAuthorTime();

		// Example: root A with parents B and C yields A.parents = [B', C'], where B' and C' have
		// null parents and successors, so the parents of B are not dumped.
		if (isRoot) {
			parents = CollectionUtils
					.map(commitGraphNode.getParents(), node -> new CommitGraphNodeDump(node, false));
			successors = CollectionUtils
					.map(commitGraphNode.getSuccessors(), node -> new CommitGraphNodeDump(node, false));
		} else {
			parents = null;
			// Successors are only stored for the root node.
			successors = null;
		}
	}
}
