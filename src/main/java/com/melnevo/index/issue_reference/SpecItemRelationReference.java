package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Transitive representation of spec item to spec item relations
 *
 * @param source  The source of the mapping Source has targets (multiple will always be merged into one Reference)
 * @param targets The targets of the Reference
 */
public record SpecItemRelationReference(
		@JsonProperty SpecItemReferenceElement source,
		@JsonProperty Set<SpecItemReferenceElement> targets
) implements Serializable {

	/**
	 * Starts with an empty mutable set so targets can be added later when further relations for
	 * the same source are merged into this reference.
	 */
	public SpecItemRelationReference(SpecItemReferenceElement source) {
		this(source, new HashSet<>());
	}

	/**
	 * Builds the source element from its parts; the targets set starts empty and mutable.
	 */
	public SpecItemRelationReference(
			MelnevoIssueId sourceId,
			String subject,
			MelnevoIssueTypeInfo sourceType,
			EWorkItemType sourceWorkItemType) {
		this(
				new SpecItemReferenceElement(sourceId, subject, sourceType, sourceWorkItemType),
				new HashSet<>()
		);
	}


	@Override
	public String toString() {
		// Renders as "SRC -> T1, T2" using internal IDs; target order follows the set's iteration
		// order, so it is not stable across runs.
		return source.id().getInternalId() + " -> " + StringUtils
				.concat(targets.stream().map(target -> target.id().getInternalId()).toList(), ", ");
	}
}
