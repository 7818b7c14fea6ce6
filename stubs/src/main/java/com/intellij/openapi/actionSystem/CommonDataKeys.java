// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in: common data keys. */
public class CommonDataKeys {

	/** The current project. */
	public static final DataKey<Project> PROJECT = DataKey.create("project");

	/** The current file. */
	public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");
}
