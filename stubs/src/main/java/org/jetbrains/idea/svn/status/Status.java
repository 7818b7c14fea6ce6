// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.status;

import org.jetbrains.idea.svn.api.CommitInfo;
import org.jetbrains.idea.svn.api.NodeKind;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Url;
import org.jetbrains.idea.svn.info.Info;

/** Stand-in: the status of a working copy item; externals carry the information of their own working copy. */
public record Status(Url url, Revision revision, CommitInfo commitInfo, NodeKind nodeKind, StatusType itemStatus,
		Info info, Url repositoryRootUrl) {

	/** Returns the item's URL. */
	public Url getUrl() {
		return url;
	}

	/** Returns the working revision. */
	public Revision getRevision() {
		return revision;
	}

	/** Returns the last commit. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the kind of node. */
	public NodeKind getNodeKind() {
		return nodeKind;
	}

	/** Returns the status. */
	public StatusType getItemStatus() {
		return itemStatus;
	}

	/** Returns the information of an external's working copy, or null. */
	public Info getInfo() {
		return info;
	}

	/** Returns the URL of the repository's root. */
	public Url getRepositoryRootUrl() {
		return repositoryRootUrl;
	}
}
