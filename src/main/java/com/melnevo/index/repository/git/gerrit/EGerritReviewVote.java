package com.melnevo.index.repository.git.gerrit;

/**
 * The votes Melnevo casts on a Gerrit review label (e.g. {@code Code-Review}).
 */
public enum EGerritReviewVote {

	/** The change introduces problems. */
	NEGATIVE("-1"),

	/** No opinion, e.g. if voting is disabled and only comments are posted. */
	NEUTRAL("0"),

	/** The change introduces no problems. */
	POSITIVE("+1");

	/** The label value sent to Gerrit. */
	private final String label;

	EGerritReviewVote(String label) {
		this.label = label;
	}

	/** Returns the label value sent to Gerrit. */
	public String getLabel() {
		return label;
	}
}
