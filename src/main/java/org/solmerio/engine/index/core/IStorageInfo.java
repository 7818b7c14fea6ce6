package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Gives access to the current project ID and to both the project and the global storage systems.
 */
public interface IStorageInfo {

	/** Returns the ID of the current project */
	default String getProjectId() {
		return getInternalId().toString();
	}

	/** Returns the internal ID of the current project. */
	InternalProjectId getInternalId();

	/** Returns the primary public ID of the current project. */
	PublicProjectId getPrimaryPublicId();

	/** Storage information for accessing the current project's {@link ProjectStorage} */
	ProjectStorageSystem getProjectStorageSystem();

	/** Storage information for accessing the {@link GlobalStorage} */
	GlobalStorageSystem getGlobalStorageSystem();

	/** Returns the storage information of the given project with the given storage systems. */
	static IStorageInfo create(ProjectInfo project, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) {
		return new IStorageInfo() {

			@Override
			public InternalProjectId getInternalId() {
				return project.getInternalId();
			}

			@Override
			public PublicProjectId getPrimaryPublicId() {
				return project.getPrimaryPublicId();
			}

			@Override
			public ProjectStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}
}
