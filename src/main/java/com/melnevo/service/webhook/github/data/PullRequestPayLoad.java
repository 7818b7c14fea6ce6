/*
 * Holds a pull request number, which Jackson reads from the JSON "number" field.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record PullRequestPayLoad(
		@JsonProperty("number")
		int number
) {
}
