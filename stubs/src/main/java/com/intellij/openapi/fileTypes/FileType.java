// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/** Stand-in: a type of files, with its icon. */
public interface FileType {

	/** Returns the icon of files of this type. */
	Icon getIcon();
}
