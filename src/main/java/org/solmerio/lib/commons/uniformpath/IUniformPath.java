package org.solmerio.lib.commons.uniformpath;

/** A path that identifies an element (a file, test, issue, ...) within a project, independent of its storage. */
public interface IUniformPath {

	/** Returns the type of element the path points to. */
	UniformPath.EType getType();
}
