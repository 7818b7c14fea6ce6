package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A label (tag) of a Codebeamer tracker item.
 *
 * @param id   the label's ID
 * @param name the label's text
 */
public record Label(@JsonProperty("id") int id, @JsonProperty("name") String name) {
}
