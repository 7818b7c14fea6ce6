package com.melnevo.index.commit_alert.clone;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.ICommitAlertContext;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/** Stores references to other locations related to this {@link CommitAlert} */
@IndexValueClass
public class InconsistentCloneChangeContext implements ICommitAlertContext {
	/**
	 * Stored inside commit alerts in an index; changing the fields requires a new serial version.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * The ID is that of the old finding passed to the alerter, whether the clone was removed or
	 * changed.
	 */
	@JsonProperty
	private final @NonNull String removedCloneId;
	@JsonProperty
	private final @NonNull TextRegionLocation oldCloneLocation;
	/**
	 * Predicted by mapping the old clone location from the previous file text into the current
	 * one.
	 */
	@JsonProperty
	private final @NonNull TextRegionLocation expectedCloneLocation;
	/**
	 * Predicted the same way for the first sibling, which was found unchanged at this location.
	 */
	@JsonProperty
	private final @NonNull TextRegionLocation expectedSiblingLocation;

	@JsonCreator
	public InconsistentCloneChangeContext(
			@JsonProperty @NonNull String removedCloneId,
			@JsonProperty @NonNull TextRegionLocation oldCloneLocation,
			@JsonProperty @NonNull TextRegionLocation expectedCloneLocation,
			@JsonProperty @NonNull TextRegionLocation expectedSiblingLocation
	) {
		this.removedCloneId = removedCloneId;
		this.oldCloneLocation = oldCloneLocation;
		this.expectedCloneLocation = expectedCloneLocation;
		this.expectedSiblingLocation = expectedSiblingLocation;
	}

	/**
	 * Returns the ID of the tracked finding that belongs to the removed clone.
	 */
	public String getRemovedCloneId() {
		return removedCloneId;
	}

	/**
	 * Returns the location of the original clone in the previous version.
	 */
	public TextRegionLocation getOldCloneLocation() {
		return oldCloneLocation;
	}

	/**
	 * Returns the expected clone location, calculated using the old code element
	 * and the current one.
	 */
	public TextRegionLocation getExpectedCloneLocation() {
		return expectedCloneLocation;
	}

	/** Returns the expected location of the clone's sibling. */
	public TextRegionLocation getExpectedSiblingLocation() {
		return expectedSiblingLocation;
	}
}
