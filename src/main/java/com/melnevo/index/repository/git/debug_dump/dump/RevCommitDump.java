/*
 * JSON-friendly snapshot of a JGit RevCommit: its id, full message, parent ids and committer time
 * in epoch milliseconds. The Jackson constructor rebuilds an instance from JSON. The RevCommit
 * constructor copies the values from JGit.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * POJO reflecting the git {@link RevCommit} object.
 */
public class RevCommitDump {
	@JsonProperty
	public final String name;
	@JsonProperty
	public final String message;
	@JsonProperty
	public final List<String> parentNames;
	@JsonProperty
	private final long time;

	@JsonCreator
	public RevCommitDump(
			@JsonProperty String name,
			@JsonProperty String message,
			@JsonProperty List<String> parentNames,
			@JsonProperty long time
	) {
		this.name = name;
		this.message = message;
		this.parentNames = parentNames;
		this.time = time;
	}

	public RevCommitDump(RevCommit revCommit) {
		this.name = revCommit.getName();
		this.message = revCommit.getFullMessage();
		// Uses the committer time, not the author time, converted by Date.getTime to epoch
		// milliseconds.
		this.time = revCommit.getCommitterIdent().getWhen().getTime();
		this.parentNames = new ArrayList<>();
		// Parent order is kept as JGit reports it: a root commit gives an empty list and a merge
		// commit gives two or more entries.
		for (RevCommit parent : revCommit.getParents()) {
			this.parentNames.add(parent.getName());
		}
	}

	public long getTime() {
		return time;
	}
}
