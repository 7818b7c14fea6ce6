// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

/** Stand-in: the selected editor changed from one file to another. */
public record FileEditorManagerEvent(FileEditorManager manager, VirtualFile oldFile, VirtualFile newFile) {

	/** Returns the file selected now, or null. */
	public VirtualFile getNewFile() {
		return newFile;
	}
}
