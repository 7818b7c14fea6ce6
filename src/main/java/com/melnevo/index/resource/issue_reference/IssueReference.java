package com.melnevo.index.resource.issue_reference;

import org.solmerio.engine.index.issue_reference.EIssueReferenceType;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class represents a reference to an issue, which is either an external issue reference or an internal "IDEA task marker" that
 * is set by a developer to link a piece of code to a task in this development cycle.
 */
@IndexValueClass
public class IssueReference implements Serializable {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Neither the id nor the type is ever reassigned in the shown code, although they are not
	 * final.
	 */
	@JsonProperty
	private MelnevoIssueId id;

	@JsonProperty
	private EIssueReferenceType type;

	@JsonProperty
	private final String uniformPath;

	/**
	 * Pairs each comment offset with a region; the same offset may appear more than once.
	 */
	@JsonProperty
	private final PairList<Integer, OffsetBasedRegion> commentOffsetsWithRegions = new PairList<>();

	/**
	 * The region list starts empty after construction; regions are added only through addRegion.
	 */
	@JsonCreator
	public IssueReference(
			@JsonProperty MelnevoIssueId id,
			@JsonProperty EIssueReferenceType type,
			@JsonProperty String uniformPath
	) {
		this.id = id;
		this.type = type;
		this.uniformPath = uniformPath;
	}

	public EIssueReferenceType getType(){
		return type;
	}

	/**
	 * Same live list as getCommentOffsetsWithRegions; changes through either are seen by both.
	 */
	public PairList<Integer, OffsetBasedRegion> getRegion() {
		return commentOffsetsWithRegions;
	}

	public PairList<Integer, OffsetBasedRegion> getCommentOffsetsWithRegions() {
		return commentOffsetsWithRegions;
	}

	public MelnevoIssueId getId() {
		return id;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Appends without checking for duplicates or ordering.
	 */
	public void addRegion(int commentOffset, OffsetBasedRegion region) {
		this.commentOffsetsWithRegions.add(commentOffset, region);
	}

	@Override
	public String toString() {
		return "Id: " + id + " Type: " + type + " Uniform Path: " + uniformPath;
	}

}
