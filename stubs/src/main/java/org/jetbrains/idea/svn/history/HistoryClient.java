// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.history;

import com.intellij.openapi.vcs.VcsException;

import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;

/** Stand-in: reads the log of a working copy. */
public interface HistoryClient {

	/** Passes the log entries from the start to the end revision to the handler. */
	void doLog(Target target, Revision startRevision, Revision endRevision, boolean stopOnCopy,
			boolean discoverChangedPaths, boolean includeMergedRevisions, long limit, String[] revisionProperties,
			LogEntryConsumer handler) throws VcsException;
}
