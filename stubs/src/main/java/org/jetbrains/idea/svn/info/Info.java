// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.info;

import org.jetbrains.idea.svn.api.Url;

/** Stand-in: the information of an item of a working copy. */
public record Info(Url url, Url repositoryRootUrl) {

	/** Returns the item's URL. */
	public Url getUrl() {
		return url;
	}

	/** Returns the URL of the repository's root. */
	public Url getRepositoryRootUrl() {
		return repositoryRootUrl;
	}
}
