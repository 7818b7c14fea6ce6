// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vcs;

/** Stand-in: a version control system, by its name. */
public abstract class AbstractVcs {

	private final String name;

	/** Constructor. */
	protected AbstractVcs(String name) {
		this.name = name;
	}

	/** Returns the name, e.g. "svn". */
	public String getName() {
		return name;
	}
}
