package com.melnevo.core.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Writes debug information about the stored data into a file named by the dumper's name (prefixed by the project id
 * for project-specific dumpers).
 */
public abstract class DebugDumperBase {

	/** The name, part of the file name. */
	private final String name;

	/** Whether the dumper writes project-specific information and runs only for events of a project. */
	private final boolean projectSpecific;

	/** Constructor. */
	protected DebugDumperBase(String name, boolean projectSpecific) {
		this.name = name;
		this.projectSpecific = projectSpecific;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns whether the dumper writes project-specific information. */
	public boolean isProjectSpecific() {
		return projectSpecific;
	}

	/** Writes the information about the given project (null for events of no project). */
	public abstract void dump(IndexLayer indexLayer, InternalProjectId projectId, PrintWriter writer)
			throws StorageException, IOException;
}
