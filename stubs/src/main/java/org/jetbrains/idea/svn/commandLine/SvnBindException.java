// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.commandLine;

import com.intellij.openapi.vcs.VcsException;

import java.io.Serial;

/** Stand-in: a failed Subversion call. */
public class SvnBindException extends VcsException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SvnBindException(Throwable cause) {
		super(cause);
	}
}
