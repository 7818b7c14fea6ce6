package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Encapsulates the diff between two specification item references (i.e., one in the source commit and one in the
 * merge-base commit).
 */
@IndexValueClass
public class SpecItemReferenceDiff implements Serializable {

	/**
	 * Describes the change type of spec item references.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum ESpecItemCodeReferenceChangeType {
		/**
		 * The order of these constants defines their ordinals; reordering them changes any
		 * ordinal-based serialized form.
		 */
		ADDED,
		MODIFIED,
		REMOVED
	}

	/**
	 * {@link Serializable} interface
	 */
	private static final long serialVersionUID = 1L;

	// the uniform path to the file in which the spec item was added, modified, or removed
	@JsonProperty
	private final String uniformPath;

	// the change type between the source and the merge-base commit for the spec item references with the same spec
	// item id
	@JsonProperty
	private final ESpecItemCodeReferenceChangeType changeType;

	// if present, a test mapping to the referencing spec item
	@JsonProperty
	private @Nullable String testUniformPath;

	// the id of the spec item to which the reference refers to
	@JsonProperty
	private final MelnevoIssueId specItemId;

	// the comment line number in the code at the source commit
	@JsonProperty
	private final @Nullable Integer commentLineNumberAtSource;

	// the comment line number in the code at the merge base commit
	@JsonProperty
	private final @Nullable Integer commentLineNumberAtMergeBase;

	// the source commit
	@JsonProperty
	private final CommitDescriptor sourceCommit;

	// the merge-base commit
	@JsonProperty
	private final CommitDescriptor mergeBaseCommit;

	// the referenced shallow entity at the source commit
	@JsonProperty
	private final SpecItemCodeReference.@Nullable ReferencedShallowEntity shallowEntityAtSource;

	// the referenced shallow entity at the merge-base commit
	@JsonProperty
	private final SpecItemCodeReference.@Nullable ReferencedShallowEntity shallowEntityAtMergeBase;


	/** the corresponding type info for the spec item */
	@JsonProperty
	private final @Nullable MelnevoIssueTypeInfo typeInfo;

	/**
	 * Creates a new {@link SpecItemReferenceDiff} instance.
	 */
	@JsonCreator
	public SpecItemReferenceDiff(@JsonProperty String uniformPath,
								 @JsonProperty MelnevoIssueId specItemId,
								 @JsonProperty Integer commentLineNumberAtSource,
								 @JsonProperty Integer commentLineNumberAtMergeBase,
								 @JsonProperty CommitDescriptor sourceCommit,
								 @JsonProperty CommitDescriptor mergeBaseCommit,
								 @JsonProperty SpecItemCodeReference.ReferencedShallowEntity shallowEntityAtSource,
								 @JsonProperty SpecItemCodeReference.ReferencedShallowEntity shallowEntityAtMergeBase,
								 @JsonProperty @Nullable String testUniformPath,
								 @JsonProperty ESpecItemCodeReferenceChangeType changeType,
								 @JsonProperty MelnevoIssueTypeInfo typeInfo) {
		// No argument is validated; the nullable fields hold null when the reference is absent at
		// one of the two commits.
		this.uniformPath = uniformPath;
		this.specItemId = specItemId;
		this.commentLineNumberAtSource = commentLineNumberAtSource;
		this.commentLineNumberAtMergeBase = commentLineNumberAtMergeBase;
		this.sourceCommit = sourceCommit;
		this.mergeBaseCommit = mergeBaseCommit;
		this.shallowEntityAtSource = shallowEntityAtSource;
		this.shallowEntityAtMergeBase = shallowEntityAtMergeBase;
		// The only non-final field, although nothing shown reassigns it after construction.
		this.testUniformPath = testUniformPath;
		this.changeType = changeType;
		this.typeInfo = typeInfo;
	}

	/**
	 * Used by ImpactedSpecItemsDelta.size() to deduplicate diffs, so equal ids must compare equal.
	 */
	public MelnevoIssueId getSpecItemId() {
		return specItemId;
	}

	/**
	 * May return null although the return type carries no nullable annotation; callers must check.
	 */
	public SpecItemCodeReference.ReferencedShallowEntity getShallowEntityAtSource() {
		return shallowEntityAtSource;
	}

	/**
	 * May return null although the return type carries no nullable annotation; callers must check.
	 */
	public SpecItemCodeReference.ReferencedShallowEntity getShallowEntityAtMergeBase() {
		return shallowEntityAtMergeBase;
	}

	public ESpecItemCodeReferenceChangeType getChangeType() {
		return changeType;
	}
}
