// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

/** Stand-in: the roots of a project. */
public class ProjectRootManager {

	private final ProjectFileIndex fileIndex;

	/** Constructor. */
	public ProjectRootManager(Project project) {
		fileIndex = new ProjectFileIndex(project);
	}

	/** Returns the project's root manager. */
	public static ProjectRootManager getInstance(Project project) {
		return project.getService(ProjectRootManager.class);
	}

	/** Returns the index of the project's files. */
	public ProjectFileIndex getFileIndex() {
		return fileIndex;
	}
}
