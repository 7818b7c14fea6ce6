package com.melnevo.ide.commons.model;

/** A project opened in the IDE. */
public interface IIDEProject {

	/** Returns the root directory of the project. */
	ResourceReference getRootDirectory();

	/** Returns the IDE's own object for the project. */
	Object getProject();
}
