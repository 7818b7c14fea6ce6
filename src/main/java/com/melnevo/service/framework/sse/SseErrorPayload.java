/*
 * Payload of an SSE error event, exported to TypeScript and read and written by Jackson as a
 * single message property.
 */
package com.melnevo.service.framework.sse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Type for SSE error events.
 */
@ExportToTypeScript
public record SseErrorPayload(@JsonProperty String message) {

	@JsonCreator
	public SseErrorPayload {
	}

	@JsonProperty
	@Override
	public String message() {
		return message;
	}
}
