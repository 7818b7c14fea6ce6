/*
 * Adds an integer typeId, bound by Jackson, to the base reference.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DependencyEntityReference extends AbstractReference {

	@JsonProperty /* package */ int typeId;
}
