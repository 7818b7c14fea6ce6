package com.melnevo.service;

import java.io.File;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Locates files of the source repository when the server runs from a development checkout.
 */
public final class DevFolderLocator {

	private DevFolderLocator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the file with the given path relative to the root of the repository that contains the working
	 * directory, or {@code null} if neither the working directory nor one of its parents contains it.
	 */
	public static @Nullable File getFileInMelnevoRepository(String relativePath) {
		for (File folder = new File("").getAbsoluteFile(); folder != null; folder = folder.getParentFile()) {
			File file = new File(folder, relativePath);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}
}
