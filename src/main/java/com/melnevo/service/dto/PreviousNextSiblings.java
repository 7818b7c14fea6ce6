package com.melnevo.service.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Previous and next sibling of a tree element, with the position among the queried node's children
 * when that is known.
 */
public class PreviousNextSiblings {

	/** The previous sibling, if there is any. */
	@JsonProperty
	public final @Nullable String previous;

	/** The next sibling, if there is any. */
	@JsonProperty
	public final @Nullable String next;

	/**
	 * The index of the current immediate child of the tree element for which the siblings are being queried, in case
	 * the current element is a direct or indirect child of such.
	 */
	@JsonProperty
	public final int index;

	/**
	 * The total number of children of the node for which the siblings are being queried, in case the current element is
	 * a direct or indirect child of such.
	 */
	@JsonProperty
	public final int total;

	/** Creates this DTO with no index and total. */
	public PreviousNextSiblings(String previous, String next) {
		// A value of -1 for index and total means the position is unknown; readers must check for
		// it before using either field as a count or offset.
		this(previous, next, -1, -1);
	}

	/** Creates this DTO. */
	@JsonCreator
	public PreviousNextSiblings(@JsonProperty @Nullable String previous,
			@JsonProperty @Nullable String next, @JsonProperty int index, @JsonProperty int total) {
		this.previous = previous;
		this.next = next;
		this.index = index;
		this.total = total;
	}

}
