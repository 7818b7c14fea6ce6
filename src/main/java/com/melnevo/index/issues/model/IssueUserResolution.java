package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * Holds the result of resolving user references within a single issue, mapping fields like {@code assignee} or
 * {@code author} to resolved {@link UserInfo} objects.
 *
 * @param resolvedAssignee       the resolved assignee user
 * @param resolvedAuthor         the resolved author user
 * @param customUserFieldNames   names of all custom fields that contain user references
 * @param resolvedCustomFieldUsers mapping from custom field name to its resolved user
 */
public record IssueUserResolution(@JsonProperty UserInfo resolvedAssignee, @JsonProperty UserInfo resolvedAuthor,
								  @JsonProperty List<String> customUserFieldNames,
								  @JsonProperty Map<String, UserInfo> resolvedCustomFieldUsers) {

	/**
	 * Jackson deserializes through this canonical constructor, so absent JSON fields arrive as
	 * null here.
	 */
	@JsonCreator
	public IssueUserResolution {
		// Absent lists become an empty immutable list, so callers can iterate without null checks.
		if (customUserFieldNames == null) {
			customUserFieldNames = List.of();
		}
		// Likewise, an absent map becomes an empty immutable map; the two user fields may still be
		// null.
		if (resolvedCustomFieldUsers == null) {
			resolvedCustomFieldUsers = Map.of();
		}
	}
}
