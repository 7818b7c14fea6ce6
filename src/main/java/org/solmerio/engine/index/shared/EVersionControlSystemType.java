package org.solmerio.engine.index.shared;

/** The kinds of version control systems repositories can be read from. */
public enum EVersionControlSystemType {

	/** Git. */
	GIT("Git"),

	/** Subversion. */
	SVN("Subversion");

	/** The name shown to users. */
	private final String label;

	/** Constructor. */
	EVersionControlSystemType(String label) {
		this.label = label;
	}

	/** Returns the name shown to users. */
	public String getLabel() {
		return label;
	}
}
