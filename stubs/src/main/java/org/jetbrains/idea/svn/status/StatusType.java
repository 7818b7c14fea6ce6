// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.status;

/** Stand-in: the status of a working copy item. */
public enum StatusType {
	STATUS_NONE, STATUS_NORMAL, STATUS_MODIFIED, STATUS_ADDED, STATUS_DELETED, STATUS_UNVERSIONED, STATUS_MISSING,
	STATUS_REPLACED, STATUS_CONFLICTED, STATUS_IGNORED, STATUS_EXTERNAL, STATUS_OTHER
}
