// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide.actions;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in: opens files in the editor. */
public class OpenFileAction {

	/** Opens the file in the project's editor; does nothing for a null file or project. */
	public static void openFile(VirtualFile file, Project project) {
		if (file != null && project != null) {
			FileEditorManager.getInstance(project).openFile(file, true);
		}
	}
}
