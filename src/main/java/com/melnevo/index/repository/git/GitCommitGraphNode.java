package com.melnevo.index.repository.git;

import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/** A {@link CommitGraphNode} for a commit of a git repository. */
public class GitCommitGraphNode extends CommitGraphNode {

	private final RevCommit commit;

	/** Constructor. */
	public GitCommitGraphNode(RevCommit commit) {
		super(commit.getName());
		this.commit = commit;
	}

	/** Returns the committer time in milliseconds. */
	@Override
	public long getCommitTimestamp() {
		return GitUtils.getCommitTimestamp(commit);
	}

	@Override
	public String getCommitMessage() {
		return commit.getFullMessage();
	}

	@Override
	public RevCommit getCommit() {
		return commit;
	}

	@Override
	public AnyObjectId getCommitId() {
		return commit;
	}

	/** Links this node with the nodes of its parent commits; parents outside the graph are left out. */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName) {
		for (RevCommit parentCommit : commit.getParents()) {
			CommitGraphNode parent = nodesByName.get(parentCommit.getName());
			if (parent != null && !parents.contains(parent)) {
				parents.add(parent);
				parent.addSuccessor(this);
			}
		}
	}
}
