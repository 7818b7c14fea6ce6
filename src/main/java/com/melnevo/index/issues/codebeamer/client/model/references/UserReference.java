/*
 * Reference to a user that adds an email address read by Jackson.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserReference extends AbstractReference {

	@JsonProperty
	/* package */String email;
}
