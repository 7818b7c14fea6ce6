// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.history;

import java.util.Map;

/** Stand-in: a commit of the log, with its changed paths. */
public record LogEntry(long revision, Map<String, LogEntryPath> changedPaths) {

	/** Returns the revision number. */
	public long getRevision() {
		return revision;
	}

	/** Returns the changed paths by path. */
	public Map<String, LogEntryPath> getChangedPaths() {
		return changedPaths;
	}
}
