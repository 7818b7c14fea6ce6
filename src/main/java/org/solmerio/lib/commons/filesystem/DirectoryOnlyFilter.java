/*
 * Filters File listings by asking the file system whether each entry is a directory.
 */
package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts directories only. */
public class DirectoryOnlyFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		// Missing paths and plain files both yield false here.
		return file.isDirectory();
	}
}
