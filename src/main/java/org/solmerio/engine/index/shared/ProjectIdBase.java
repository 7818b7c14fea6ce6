package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class of project ids, holding the id string. Ids of different subclasses are never equal.
 */
@IndexValueClass(containedInBackup = true)
public abstract class ProjectIdBase implements IProjectId, Serializable, Comparable<ProjectIdBase> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id string. */
	public final String projectId;

	/** Constructor. */
	protected ProjectIdBase(String projectId) {
		if (projectId == null || projectId.isEmpty()) {
			throw new IllegalArgumentException("A project id must not be empty");
		}
		this.projectId = projectId;
	}

	/**
	 * Converts the given string to a project id: a UUID is an {@link InternalProjectId}, anything else a
	 * {@link PublicProjectId}.
	 *
	 * @throws IllegalArgumentException
	 *             if the string is empty.
	 */
	public static ProjectIdBase convert(String projectId) {
		if (InternalProjectId.isInternalProjectId(projectId)) {
			return new InternalProjectId(projectId);
		}
		return new PublicProjectId(projectId);
	}

	/** Whether the given string is a UUID. */
	/* package */ static boolean isUuid(String value) {
		try {
			return value != null && UUID.fromString(value).toString().equalsIgnoreCase(value);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Returns the id string. */
	@JsonValue
	@Override
	public String toString() {
		return projectId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj != null && obj.getClass() == getClass() && projectId.equals(((ProjectIdBase) obj).projectId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return projectId.hashCode();
	}

	/** Orders by id string. */
	@Override
	public int compareTo(ProjectIdBase other) {
		return projectId.compareTo(other.projectId);
	}
}
