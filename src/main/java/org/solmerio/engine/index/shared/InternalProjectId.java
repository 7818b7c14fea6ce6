package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The id (a UUID) under which a project's data is stored. It never changes for a project. Not to be confused with the
 * {@link PublicProjectId}.
 */
@IndexValueClass(containedInBackup = true)
public class InternalProjectId extends ProjectIdBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public InternalProjectId(String projectId) {
		super(projectId);
	}

	/** Creates a new, random internal id. */
	public static InternalProjectId create() {
		return new InternalProjectId(UUID.randomUUID().toString());
	}

	/** Whether the given string has the form of an internal id (a UUID). */
	public static boolean isInternalProjectId(String projectId) {
		return isUuid(projectId);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return true;
	}
}
