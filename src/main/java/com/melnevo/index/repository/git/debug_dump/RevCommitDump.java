/*
 * Captures a JGit commit's id, full message and parent ids as plain strings for a dump.
 */
package com.melnevo.index.repository.git.debug_dump;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class RevCommitDump {

	public final String name;
	public final String message;
	public final List<String> parentNames = new ArrayList<>();

	public RevCommitDump(RevCommit revCommit) {
		this.name = revCommit.getName();
		this.message = revCommit.getFullMessage();
		// Parents are kept in the commit's own order, and a root commit leaves the list empty.
		for (RevCommit parent : revCommit.getParents()) {
			this.parentNames.add(parent.getName());
		}
	}
}
