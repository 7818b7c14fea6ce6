// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.info;

import java.io.File;

import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.commandLine.SvnBindException;

/** Stand-in: reads the information of working copy items. */
public interface InfoClient {

	/** Returns the information of the item at the revision (null for the working copy). */
	Info doInfo(File path, Revision revision) throws SvnBindException;
}
