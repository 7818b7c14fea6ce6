package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;

/**
 * An association (link) between two tracker items of the Codebeamer API.
 *
 * @param from the item the association starts at
 * @param to   the item the association points to
 * @param type the association type; its name (or, lacking one, its type) names the relation
 */
public record Association(@JsonProperty("from") AbstractReference from, @JsonProperty("to") AbstractReference to,
		@JsonProperty("type") AbstractReference type) {
}
