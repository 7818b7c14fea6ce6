/*
 * Holds one resolved link to a target item: its id, the role name, whether the target is imported,
 * and its type info and subject, either of which may be null. Every field is final and serialized
 * through @JsonProperty, but only the role name has a getter.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import org.jspecify.annotations.Nullable;

public class SpecItemLink {
	@JsonProperty
	private final MelnevoIssueId linkedItemId;

	@JsonProperty
	private final String roleName;

	@JsonProperty
	private final boolean isImported;

	@JsonProperty
	private final @Nullable MelnevoIssueTypeInfo typeInfo;

	@JsonProperty
	private final @Nullable String linkedItemSubject;

	public SpecItemLink(MelnevoIssueId linkedItemId,
						String roleName,
						boolean isImported,
						@Nullable MelnevoIssueTypeInfo typeInfo,
						@Nullable String linkedItemSubject) {
		this.linkedItemId = linkedItemId;
		this.roleName = roleName;
		this.isImported = isImported;
		this.typeInfo = typeInfo;
		this.linkedItemSubject = linkedItemSubject;
	}

	public String getRoleName() {
		return roleName;
	}
}
