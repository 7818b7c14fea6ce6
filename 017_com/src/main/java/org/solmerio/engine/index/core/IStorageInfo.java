package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Gives access to the current project ID and to both the project and the global storage systems.
 */
public interface IStorageInfo {

	/** Returns the ID of the current project */
	String getProjectId();

	/** Storage information for accessing the current project's {@link ProjectStorage} */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Storage information for accessing the {@link GlobalStorage} */
	SchemaAwareStorageSystem getGlobalStorageSystem();

}
