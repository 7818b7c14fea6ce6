package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The markup in which the description of a Codebeamer tracker item is written.
 */
public enum EDescriptionFormat {

	/** Plain text. */
	@JsonProperty("PlainText")
	PLAIN_TEXT,

	/** HTML markup. */
	@JsonProperty("Html")
	HTML,

	/** Codebeamer wiki markup. */
	@JsonProperty("Wiki")
	WIKI
}
