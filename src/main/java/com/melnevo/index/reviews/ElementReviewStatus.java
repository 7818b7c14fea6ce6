package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents the review status of an element.
 */
@ExportToTypeScript
@IndexValueClass
public class ElementReviewStatus implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The status of the element. */
	@JsonProperty("status")
	private final ElementReviewCommit.EReviewStatus status;

	/**
	 * The user that did the last-change on this element. Is null if a user is unknown, e.g. in case of a project-wide review.
	 */
	@JsonProperty("lastChangeUser")
	private final @Nullable String lastChangeUser;

	/** The timestamp in milliseconds of the last change. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/**
	 * The user is stored as given, so a null user (for example, for a project-wide review) reaches
	 * getLastChangeUser unchanged.
	 */
	public ElementReviewStatus(ElementReviewCommit.EReviewStatus status, String lastChangeUser, long timestamp) {
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		this.timestamp = timestamp;
	}

	/** Getter */
	public ElementReviewCommit.EReviewStatus getStatus() {
		return status;
	}

	/** Getter */
	public String getLastChangeUser() {
		return lastChangeUser;
	}

	/** Getter */
	public long getTimestamp() {
		return timestamp;
	}
}
