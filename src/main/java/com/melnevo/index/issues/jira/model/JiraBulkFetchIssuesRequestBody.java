/*
 * Jackson-serialized body for a bulk issue fetch: ids or keys, expand options and field names.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record JiraBulkFetchIssuesRequestBody(@JsonProperty List<String> issueIdsOrKeys,
											 @JsonProperty List<String> expand, @JsonProperty List<String> fields) {

}
