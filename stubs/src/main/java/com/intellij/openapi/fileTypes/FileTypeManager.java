// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.fileTypes;

import javax.swing.UIManager;

/** Stand-in: knows one file type, plain files, shown with the look and feel's file icon. */
public class FileTypeManager {

	private static final FileTypeManager INSTANCE = new FileTypeManager();

	/** Returns the file type manager. */
	public static FileTypeManager getInstance() {
		return INSTANCE;
	}

	/** Returns the type of files with the name. */
	public FileType getFileTypeByFileName(String fileName) {
		return () -> UIManager.getIcon("FileView.fileIcon");
	}
}
