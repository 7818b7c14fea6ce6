// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.history;

import org.jetbrains.idea.svn.commandLine.SvnBindException;

/** Stand-in: takes the entries of a log. */
@FunctionalInterface
public interface LogEntryConsumer {

	/** Takes an entry. */
	void consume(LogEntry entry) throws SvnBindException;
}
