package com.melnevo.index.repository.history;

/** Where a change of an element in the history comes from. */
public enum EChangeEntryOrigin {

	/** A regular commit in the repository. */
	REPOSITORY_COMMIT("Repository commit"),

	/** The initial commit that adds all files present when the analysis starts. */
	INITIAL_COMMIT("Initial commit"),

	/** A commit merging a fork in a setup of several repositories. */
	MULTI_REPOSITORY_FORK_TURNED_MERGE("Merge of a repository fork"),

	/** An external upload (e.g. a report). */
	EXTERNAL_UPLOAD("External upload"),

	/** An update of issues or specification items. */
	ISSUE_UPDATE("Issue update"),

	/** An uploaded change of the architecture. */
	ARCHITECTURE_CHANGES("Architecture change");

	/** The name shown to users. */
	private final String humanReadableName;

	EChangeEntryOrigin(String humanReadableName) {
		this.humanReadableName = humanReadableName;
	}

	/** Returns the name shown to users. */
	public String getHumanReadableName() {
		return humanReadableName;
	}
}
