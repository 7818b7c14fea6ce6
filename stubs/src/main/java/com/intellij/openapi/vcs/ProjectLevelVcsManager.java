// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;

import org.jetbrains.idea.svn.SvnVcs;

/** Stand-in: finds the version control system of a directory; it knows Subversion working copies. */
public class ProjectLevelVcsManager {

	private final SvnVcs svn;

	/** Constructor. */
	public ProjectLevelVcsManager(Project project) {
		svn = new SvnVcs();
	}

	/** Returns the project's manager. */
	public static ProjectLevelVcsManager getInstance(Project project) {
		return project.getService(ProjectLevelVcsManager.class);
	}

	/** Returns the version control system of the directory if it is the root of a working copy, else null. */
	public AbstractVcs findVersioningVcs(VirtualFile directory) {
		if (Files.isDirectory(directory.toNioPath().resolve(".svn"))) {
			return svn;
		}
		return null;
	}
}
