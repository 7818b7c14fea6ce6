// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in: the files of a project, whose only content root is the base directory. */
public class ProjectFileIndex {

	private final Project project;

	/** Constructor. */
	ProjectFileIndex(Project project) {
		this.project = project;
	}

	/** Returns the content root containing the file, or null. */
	public VirtualFile getContentRootForFile(VirtualFile file) {
		VirtualFile baseDir = project.getBaseDir();
		if (baseDir == null || !file.toNioPath().startsWith(baseDir.toNioPath())) {
			return null;
		}
		return baseDir;
	}
}
