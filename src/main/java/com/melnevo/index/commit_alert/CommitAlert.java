package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeContext;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/** An individual commit alert entry */
@IndexValueClass
public class CommitAlert implements Serializable {

	/**
	 * Instances are stored in an index, so changing the serialized fields needs a bump of this
	 * version.
	 */
	private static final long serialVersionUID = 1;

	/** The message describing the identified problem. */
	@JsonProperty
	private final String message;

	/**
	 * Extra data the alert points at, such as the clone and sibling locations; required to be
	 * non-null.
	 */
	@JsonProperty
	private final @NonNull InconsistentCloneChangeContext context;

	/** Creates a new commit alert entry. */
	@JsonCreator
	public CommitAlert(
			@JsonProperty String message,
			@JsonProperty @NonNull InconsistentCloneChangeContext context) {
		this.message = message;
		this.context = context;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the context */
	public @NonNull InconsistentCloneChangeContext getContext() {
		return context;
	}
}
