package com.melnevo.index.repository.git.labeling;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitRefUtils;

/**
 * A {@link CommitGraphNode} that is not backed by a git commit but holds the commit data itself, e.g. as read from a
 * debug dump. Its parents and successors are linked explicitly.
 */
public class TestCommitGraphNode extends CommitGraphNode {

	@JsonProperty
	private final String message;

	@JsonProperty
	private final long commitTimestamp;

	@JsonProperty
	private final ZonedDateTime authorTime;

	/** Constructor. */
	@JsonCreator
	public TestCommitGraphNode(@JsonProperty("name") String name, @JsonProperty("message") String message,
			@JsonProperty("commitTimestamp") long commitTimestamp,
			@JsonProperty("authorTime") ZonedDateTime authorTime) {
		super(name);
		this.message = message;
		this.commitTimestamp = commitTimestamp;
		this.authorTime = authorTime;
	}

	@Override
	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		return message;
	}

	/** Returns null, as the node is not backed by a git commit. */
	@Override
	public @Nullable RevCommit getCommit() {
		return null;
	}

	@Override
	public AnyObjectId getCommitId() {
		if (GitRefUtils.isCommitHashOrHeadRef(getName()) && !GitRefUtils.HEAD_REF_NAME.equals(getName())) {
			return ObjectId.fromString(getName());
		}
		return ObjectId.zeroId();
	}

	@Override
	public ZonedDateTime getAuthorTime() {
		return authorTime;
	}

	/** Nothing to resolve, as parents and successors are linked explicitly. */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName) {
		// links are set with addParent and setSuccessors
	}

	/** Adds the given node as the last parent. */
	public void addParent(TestCommitGraphNode parent) {
		parents.add(parent);
	}

	/** Replaces the successors. */
	public void setSuccessors(List<CommitGraphNode> successors) {
		this.successors = successors;
	}
}
