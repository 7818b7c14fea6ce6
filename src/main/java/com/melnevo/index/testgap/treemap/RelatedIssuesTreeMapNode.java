package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Color;
import java.util.Set;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * A tree map node with a set of related work items. Used to represent TGA
 * objects that are related to a code region.
 */
@NoIndexValueClass
public class RelatedIssuesTreeMapNode extends TreeMapNode {

	/** {@link JsonProperty} for {@link #relatedIssueIds} */
	protected static final String RELATED_ISSUE_IDS_PROPERTY = "relatedIssueIds";

	/** Issue IDs of the work items related to the corresponding treemap node. */
	@JsonProperty
	private final Set<MelnevoIssueId> relatedIssueIds;

	/** Constructor that is used for JSON serialization. */
	@JsonCreator
	public RelatedIssuesTreeMapNode(@JsonProperty String uniformPath,
			@JsonProperty Set<MelnevoIssueId> relatedIssueIds, @JsonProperty double area,
			@JsonProperty String metricValue, @JsonProperty Color color) {
		super(uniformPath, area, metricValue, color);
		// The set is stored as given, so callers that change it afterwards also change this node.
		this.relatedIssueIds = relatedIssueIds;
	}

	/**
	 * Returns the work items related to the corresponding treemap node.
	 */
	public Set<MelnevoIssueId> getRelatedIssueIds() {
		return relatedIssueIds;
	}

}
