// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.status;

import org.jetbrains.idea.svn.commandLine.SvnBindException;

/** Stand-in: takes the statuses of working copy items. */
@FunctionalInterface
public interface StatusConsumer {

	/** Takes a status. */
	void consume(Status status) throws SvnBindException;
}
