// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

import org.tmatesoft.svn.core.wc.SVNRevision;

/** Stand-in: a Subversion revision. */
public record Revision(SVNRevision revision) {

	/** The revision of the working copy's base. */
	public static final Revision BASE = new Revision(SVNRevision.BASE);

	/** Parses a revision number or keyword. */
	public static Revision parse(String value) {
		return new Revision(SVNRevision.parse(value));
	}

	/** Returns whether the revision is a valid one. */
	public boolean isValid() {
		return revision != null && revision.isValid();
	}

	/** Returns the revision number, or -1. */
	public long getNumber() {
		return revision == null ? -1 : revision.getNumber();
	}
}
