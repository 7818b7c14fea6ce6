/*
 * Reference adding a tracker id and a list of shared field names, both read by Jackson from
 * same-named JSON properties.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FieldReference extends AbstractReference {

	@JsonProperty
	/* package */String trackerId;

	@JsonProperty
	/* package */List<String> sharedFieldNames;
}
