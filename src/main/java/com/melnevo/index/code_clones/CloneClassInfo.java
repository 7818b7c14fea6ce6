/*
 * Holds one clone class as stored in the clone class index, with Java serialization and Jackson's
 * creator constructor both supported, while callers only get a read-only view of its clones.
 */
package com.melnevo.index.code_clones;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stored information on a clone class: its id, the normalized length and its clones.
 */
@IndexValueClass
public class CloneClassInfo implements Serializable {

	/**
	 * Java deserialization rejects a stored value whose version id differs from this one.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String id;

	@JsonProperty
	private final int normalizedLength;

	@JsonProperty
	private final ArrayList<CloneInfo> clones;

	@JsonCreator
	public CloneClassInfo(@JsonProperty("id") String id, @JsonProperty("normalizedLength") int normalizedLength,
			@JsonProperty("clones") List<CloneInfo> clones) {
		this.id = id;
		this.normalizedLength = normalizedLength;
		// The copy keeps the field a serializable ArrayList and stops later changes to the
		// caller's list from reaching the stored value.
		this.clones = new ArrayList<>(clones);
	}

	public String getId() {
		return id;
	}

	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** Returns the clones of the class. */
	public List<CloneInfo> getClones() {
		return Collections.unmodifiableList(clones);
	}

	@Override
	public String toString() {
		return id + " (length " + normalizedLength + "): " + clones;
	}
}
