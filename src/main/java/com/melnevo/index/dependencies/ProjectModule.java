package com.melnevo.index.dependencies;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * A project module (e.g. a Visual Studio project): the file describing it, its name and the module files it
 * references. The module contains the files in the directory of its file and below.
 *
 * @param uniformPath
 *            the path of the file describing the module
 * @param name
 *            the name of the module
 * @param referencedModules
 *            the paths of the files of the referenced modules
 */
public record ProjectModule(String uniformPath, String name, ArrayList<String> referencedModules)
		implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectModule(String uniformPath, String name, List<String> referencedModules) {
		this(uniformPath, name, new ArrayList<>(referencedModules));
	}

	/** Returns the directory of the module (empty for the root). */
	public String getDirectory() {
		return UniformPathUtils.getParentPath(uniformPath);
	}

	/** Returns whether the file belongs to the module's directory. */
	public boolean containsFile(String fileUniformPath) {
		String directory = getDirectory();
		return directory.isEmpty() || fileUniformPath.startsWith(directory + "/");
	}
}
