package com.melnevo.index.dependencies.python;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A Python package declared in a manifest (pyproject.toml).
 *
 * @param packageRoot  the directory holding the package's modules
 * @param manifestPath the manifest declaring the package
 */
public record PythonPackageDeclaration(UniformPath packageRoot, UniformPath manifestPath) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
