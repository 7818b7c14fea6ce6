package com.melnevo.index.issues.jira.voting;

import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Builds the body of a Jira issue update ({@code {"fields": {...}}}) that sets the description and custom fields.
 */
public class JiraIssueUpdatePayloadBuilder {

	private final ObjectNode fields = JsonUtils.getJsonMapper().createObjectNode();

	/** Sets the description. */
	public JiraIssueUpdatePayloadBuilder withIssueDescription(String description) {
		fields.put("description", description);
		return this;
	}

	/** Sets the custom field with the given ID (e.g. {@code customfield_10100}). */
	public JiraIssueUpdatePayloadBuilder withCustomField(String customFieldId, String content) {
		fields.put(customFieldId, content);
		return this;
	}

	/** Returns the fields set so far. */
	public JsonNode getIssueFields() {
		return fields;
	}

	/** Returns the JSON body of the update. */
	public String build() {
		ObjectNode payload = JsonUtils.getJsonMapper().createObjectNode();
		payload.set("fields", fields);
		return JsonUtils.getJsonMapper().writeValueAsString(payload);
	}
}
