// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn;

import com.intellij.openapi.vcs.AbstractVcs;

import java.io.File;

import org.jetbrains.idea.svn.api.ClientFactory;

/** Stand-in: the Subversion version control system. */
public class SvnVcs extends AbstractVcs {

	/** Constructor. */
	public SvnVcs() {
		super("svn");
	}

	/** Returns the factory of clients for the working copy. */
	public ClientFactory getFactory(File workingCopy) {
		return new ClientFactory();
	}
}
