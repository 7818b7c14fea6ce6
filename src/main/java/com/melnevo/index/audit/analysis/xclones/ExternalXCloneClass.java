/*
 * Immutable value, serialized by Jackson, that describes one clone class: an id, a length, and two
 * lists of ExternalXClone split into internal and external occurrences. The constructor stores the
 * given lists as they are, and the getters return those same instances, so callers share them.
 */
package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class ExternalXCloneClass implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final int id;

	@JsonProperty
	private final int length;

	@JsonProperty
	private final List<ExternalXClone> internalClones;

	@JsonProperty
	private final List<ExternalXClone> externalClones;

	public ExternalXCloneClass(int id, int length, List<ExternalXClone> internalClones,
			List<ExternalXClone> externalClones) {
		this.id = id;
		this.length = length;
		this.internalClones = internalClones;
		this.externalClones = externalClones;
	}

	public int getId() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public List<ExternalXClone> getInternalClones() {
		return internalClones;
	}

	public List<ExternalXClone> getExternalClones() {
		return externalClones;
	}
}
