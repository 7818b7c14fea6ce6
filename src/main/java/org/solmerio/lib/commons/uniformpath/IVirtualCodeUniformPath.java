package org.solmerio.lib.commons.uniformpath;

/** A uniform path that is another view on a code file, e.g. a file assigned to a component of an architecture. */
public interface IVirtualCodeUniformPath extends IUniformPath {

	/** Returns the code path this virtual path stands for. */
	CodeUniformPath resolveToCodePath();
}
