package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The id (a UUID) under which a project's data is kept in an external storage backend. It is created with the project
 * and stays when the project is renamed.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalStorageProjectMappingId implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id string. */
	private final String id;

	/** Constructor. */
	@JsonCreator
	public ExternalStorageProjectMappingId(String id) {
		this.id = id;
	}

	/** Creates a new, random id. */
	public static ExternalStorageProjectMappingId create() {
		return new ExternalStorageProjectMappingId(UUID.randomUUID().toString());
	}

	/** Returns the id string. */
	@JsonValue
	@Override
	public String toString() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExternalStorageProjectMappingId other && id.equals(other.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
