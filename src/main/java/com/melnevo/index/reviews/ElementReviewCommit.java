package com.melnevo.index.reviews;

import java.io.Serial;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

/** An uploaded review of a file or folder: who set which review status, and when (the commit). */
@IndexValueClass
public class ElementReviewCommit extends CommitAssociatedObjectBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The user who reviewed the element. */
	@JsonProperty
	private final String username;

	/** The uniform path of the reviewed file or folder. */
	@JsonProperty
	private final String uniformPath;

	/** The status the user set. */
	@JsonProperty
	private final EReviewStatus status;

	/** Constructor. */
	public ElementReviewCommit(CommitDescriptor commit, String username, String uniformPath, EReviewStatus status) {
		super(commit);
		this.username = username;
		this.uniformPath = uniformPath;
		this.status = status;
	}

	/** Returns the user who reviewed the element. */
	public String getUsername() {
		return username;
	}

	/** Returns the uniform path of the reviewed file or folder. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the status the user set. */
	public EReviewStatus getStatus() {
		return status;
	}

	/** The review status of an element. */
	@ExportToTypeScript
	@IndexValueClass
	public enum EReviewStatus {

		/** The element was not reviewed. */
		NONE,

		/** The element was reviewed and accepted. */
		REVIEWED,

		/** The element was reviewed and needs rework. */
		REWORK,

		/** The element changed since its last review. */
		UNREVIEWED_CHANGES
	}
}
