package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The merge requests of a project are either {@link #isOpen} or {@link #isOther} if neither open nor merged.
 */
public class MergeRequestsSummary implements Serializable {

	/**
	 * Serialized form version; change it when the field set changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Flag whether this summary represents open merge requests (otherwise {@link #isOther} set to true).
	 */
	@JsonProperty
	private final boolean isOpen;

	/**
	 * Flag whether this summary represents the other merge requests (merged, closed, ... ; otherwise {@link #isOpen} set to
	 * true).
	 */
	@JsonProperty
	private final boolean isOther;

	/**
	 * Total number of MRs.
	 */
	@JsonProperty
	private final int total;

	/**
	 * The constructor lets Jackson rebuild the summary from JSON. Nothing here enforces that
	 * exactly one of isOpen and isOther is true.
	 */
	@JsonCreator
	public MergeRequestsSummary(@JsonProperty int total, @JsonProperty boolean isOpen, @JsonProperty boolean isOther) {
		this.total = total;
		this.isOpen = isOpen;
		this.isOther = isOther;
	}

	/**
	 * Total number of merge requests in the partition.
	 */
	public int getTotal() {
		// The count refers to the merge requests in the state named by the flags.
		return total;
	}

	/**
	 * Flag whether this summary represents open merge requests (otherwise {@link #getIsOther} set to true).
	 */
	public boolean getIsOpen() {
		return isOpen;
	}

	/**
	 * Flag whether this summary represents the other merge requests (merged, closed, ... ; otherwise {@link #getIsOpen} set to
	 * true).
	 */
	public boolean getIsOther() {
		return isOther;
	}
}
