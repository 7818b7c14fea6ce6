// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

/** Stand-in: the last commit of an item. */
public record CommitInfo(Revision revision) {

	/** Returns the committed revision. */
	public Revision getRevision() {
		return revision;
	}
}
