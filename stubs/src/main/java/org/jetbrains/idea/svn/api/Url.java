// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

import org.tmatesoft.svn.core.SVNURL;

/** Stand-in: a Subversion URL. */
public record Url(SVNURL url) {

	@Override
	public String toString() {
		return url.toString();
	}
}
