// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.project;

/** Stand-in: is told when projects are opened and closed. */
public interface ProjectManagerListener {

	/** The project was opened. */
	void projectOpened(Project project);

	/** The project was closed. */
	void projectClosed(Project project);
}
