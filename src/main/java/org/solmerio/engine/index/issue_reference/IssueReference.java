package org.solmerio.engine.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Java object mapping for issue references in comments in the code.
 */
@ExportToTypeScript
public class IssueReference implements Serializable {

	/** Generated */
	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";
	private static final String TYPE_PROPERTY = "type";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String COMMENT_OFFSETS_WITH_REGIONS = "commentOffsetsWithRegions";

	/** The id of the referenced issue. */
	@JsonProperty(ID_PROPERTY)
	private String id;

	/** The type of the referenced issue */
	@JsonProperty(TYPE_PROPERTY)
	private EIssueReferenceType type;

	/** The uniform path of the file where the issue is referenced */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * The offsets and regions: One issue may appear in multiple comments, offsets build a unique identifier for those
	 * comments. Also, one comment may contain multiple instances of one issue.
	 */
	@JsonProperty(COMMENT_OFFSETS_WITH_REGIONS)
	private final PairList<Integer, OffsetBasedRegion> commentOffsetsWithRegions = new PairList<>();

	/** Constructor */
	@JsonCreator
	public IssueReference(@JsonProperty(ID_PROPERTY) String id,
						  @JsonProperty(TYPE_PROPERTY) EIssueReferenceType type,
						  @JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.id = id;
		this.type = type;
		this.uniformPath = uniformPath;
	}

	/** Returns the type of the referenced issue. */
	public EIssueReferenceType getType() {
		return type;
	}

	/** Returns the region list. */
	public PairList<Integer, OffsetBasedRegion> getRegion() {
		// Returns the same live list as getCommentOffsetsWithRegions, so changes through either
		// getter affect this reference.
		return commentOffsetsWithRegions;
	}

	/** Returns the region list. */
	public PairList<Integer, OffsetBasedRegion> getCommentOffsetsWithRegions() {
		return commentOffsetsWithRegions;
	}

	/** Returns the regions of the given comment. */
	public List<OffsetBasedRegion> getRegionsOfComment(int commentOffset) {
		// Matches by exact comment offset; returns an empty list when no region was added for that
		// offset, in insertion order otherwise.
		return commentOffsetsWithRegions.stream()
				.filter(commentOffsetWithRegion -> commentOffsetWithRegion.getFirst() == commentOffset)
				.map(ImmutablePair::getSecond)
				.collect(Collectors.toList());
	}

	/** Returns the issue id. */
	public String getId() {
		return id;
	}

	/** Returns the path to the file with the issue reference. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Adds the given region to the given comment. */
	public void addRegion(int commentOffset, OffsetBasedRegion region) {
		// Duplicates are not checked, so adding the same offset and region twice stores both
		// entries.
		this.commentOffsetsWithRegions.add(commentOffset, region);
	}

    @Override
    public String toString() {
        // The regions are left out, so two references differing only in regions print the same.
        return "Id: " + id + " Type: " + type + " Uniform Path: " + uniformPath;
    }
}
