// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.status;

import java.io.File;

import org.jetbrains.idea.svn.api.Depth;
import org.jetbrains.idea.svn.commandLine.SvnBindException;

/** Stand-in: reads the statuses of working copy items. */
public interface StatusClient {

	/** Passes the statuses of the items under the path to the handler. */
	void doStatus(File path, Depth depth, boolean remote, boolean reportAll, boolean includeIgnored,
			boolean collectParentExternals, StatusConsumer handler) throws SvnBindException;
}
