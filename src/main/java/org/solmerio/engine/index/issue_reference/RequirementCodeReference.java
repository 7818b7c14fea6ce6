package org.solmerio.engine.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * This POJO represents a code reference to a requirement.
 * It consists of the uniformPath of the file containing the reference, the name and subtype of the referencing code
 * entity, and a pair of offset/region representing the comment in which the reference is found.
 */
@ExportToTypeScript
public class RequirementCodeReference implements Serializable {

	/** Generated */
	private static final long serialVersionUID = 1L;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String ENTITY_NAME_PROPERTY = "entityName";
	private static final String ENTITY_SUBTYPE_PROPERTY = "entitySubtype";
	private static final String COMMENT_OFFSET_WITH_REGION_PROPERTY = "commentOffsetWithRegion";
	private static final String COMMENT_LINE_NUMBER_PROPERTY = "commentLineNumber";

	/** The uniform path of the file where the code reference occurs. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;
	/** Name of the code entity that contains the code reference. */
	@JsonProperty(ENTITY_NAME_PROPERTY)
	private final String entityName;
	/** Subtype of the code entity that contains the requirement reference. */
	@JsonProperty(ENTITY_SUBTYPE_PROPERTY)
	private final String entitySubtype;
	/**
	 * Pair of offset/region representing the comment.
	 */
	@JsonProperty(COMMENT_OFFSET_WITH_REGION_PROPERTY)
	private Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion;
	/**
	 * Line number representing where the comment starts.
	 **/
	@JsonProperty(COMMENT_LINE_NUMBER_PROPERTY)
	private final int commentLineNumber;

	@JsonCreator
	public RequirementCodeReference(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(ENTITY_NAME_PROPERTY) String entityName,
			@JsonProperty(ENTITY_SUBTYPE_PROPERTY) String entitySubtype,
			@JsonProperty(COMMENT_OFFSET_WITH_REGION_PROPERTY) Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion,
			@JsonProperty(COMMENT_LINE_NUMBER_PROPERTY) int commentLineNumber) {
		this.uniformPath = uniformPath;
		this.entityName = entityName;
		this.entitySubtype = entitySubtype;
		this.commentOffsetWithRegion = commentOffsetWithRegion;
		this.commentLineNumber = commentLineNumber;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntitySubtype() {
		return entitySubtype;
	}

	public Pair<Integer, OffsetBasedRegion> getCommentOffsetWithRegion() {
		return commentOffsetWithRegion;
	}

	public int getCommentLineNumber() {
		return commentLineNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// instanceof lets subclasses compare equal to this class, provided their fields match.
		if (!(o instanceof RequirementCodeReference))
			return false;
		RequirementCodeReference that = (RequirementCodeReference) o;
		// The offset/region pair is compared by its two elements rather than by the pair object,
		// so equality does not depend on Pair's own equals; a null pair on either side throws
		// NullPointerException here.
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(entityName,
				that.entityName) && Objects.equals(entitySubtype, that.entitySubtype) && Objects
				.equals(commentOffsetWithRegion.getFirst(), that.commentOffsetWithRegion.getFirst()) && Objects
				.equals(commentOffsetWithRegion.getSecond(), that.commentOffsetWithRegion.getSecond()) && Objects
				.equals(commentLineNumber, that.commentLineNumber);
	}

	@Override
	public int hashCode() {
		// Hashes the same elements that equals compares, keeping equal references in the same hash
		// bucket; a null commentOffsetWithRegion throws here too.
		return Objects.hash(uniformPath, entityName, entitySubtype, commentOffsetWithRegion.getFirst(),
				commentOffsetWithRegion.getSecond(), commentLineNumber);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
