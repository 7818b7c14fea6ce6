/*
 * Names the webhook event kinds and the string each one is sent as.
 */
package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EWebhookEventType {
	COMMIT_ANALYZED("commit-analyzed"), // Do not change identifiers, these are publicly visible
	XRAY_BUILDS("xray-builds-updated"),
	MERGE_REQUEST_ANALYZED("merge-request-analyzed");

	private final String eventTypeName;

	EWebhookEventType(String eventTypeName) {
		this.eventTypeName = eventTypeName;

	}

	/**
	 * Jackson writes each constant as this string, e.g. XRAY_BUILDS as "xray-builds-updated".
	 */
	@JsonValue
	public String getEventTypeName() {
		return eventTypeName;
	}

}
