package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Identifies a project, either by one of its public ids (or aliases), see {@link PublicProjectId}, or by its internal
 * id, see {@link InternalProjectId}.
 */
public interface IProjectId {

	/** Whether this is an {@link InternalProjectId}. */
	boolean isInternal();

	/**
	 * Returns the id for the given string: an {@link InternalProjectId} if it is a UUID, else a
	 * {@link PublicProjectId}. Jackson reads an id from its id string through this.
	 */
	@JsonCreator
	static IProjectId getInstance(String projectId) {
		return ProjectIdBase.convert(projectId);
	}
}
