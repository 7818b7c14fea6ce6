/*
 * Carries a spec item's id, subject, optional type info and work item type as a serializable
 * record, filled from a SpecItem by of. Each accessor repeats @JsonProperty so Jackson treats it
 * as the property for its component.
 */
package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Raw data about a spec item to be referenced.
 */
public record SpecItemReferenceElement(@JsonProperty MelnevoIssueId id,
									   @JsonProperty String subject,
									   @JsonProperty @Nullable MelnevoIssueTypeInfo typeInfo,
									   @JsonProperty EWorkItemType workItemType)
		implements Serializable {

	public static SpecItemReferenceElement of(SpecItem specItem) {
		return new SpecItemReferenceElement(specItem.getId(), specItem.getSubject(), specItem.getTypeInfo(),
				specItem.getWorkItemType());
	}

	@JsonProperty
	public MelnevoIssueId id() {
		return id;
	}

	@JsonProperty
	public String subject() {
		return subject;
	}

	@JsonProperty
	public @Nullable MelnevoIssueTypeInfo typeInfo() {
		return typeInfo;
	}

	@JsonProperty
	public EWorkItemType workItemType() {
		return workItemType;
	}
}
