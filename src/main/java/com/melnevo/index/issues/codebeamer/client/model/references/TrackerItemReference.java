/*
 * Reference to a tracker item that Jackson builds through the package-private creator constructor,
 * while other code can create a bare reference from an id alone. The nested data type carries only
 * a suspect propagation setting.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.ESuspectPropagation;

import org.jspecify.annotations.Nullable;

public class TrackerItemReference extends AbstractReference {

	/**
	 * Jackson passes each JSON property here, filling the inherited id, name and type fields;
	 * testStepReuse is a nullable Boolean, so it may be null.
	 */
	@JsonCreator
	/* package */TrackerItemReference(@JsonProperty int id,
								  @JsonProperty TrackerItemReferenceData referenceData,
								  @JsonProperty String name,
								  @JsonProperty String type,
								  @JsonProperty @Nullable Boolean testStepReuse) {
		this.id = id;
		this.referenceData = referenceData;
		this.name = name;
		this.type = type;
		this.testStepReuse = testStepReuse;
	}

	/**
	 * Only id is set; referenceData and testStepReuse stay null.
	 */
	public TrackerItemReference(int id) {
		this.id = id;
	}

	private static class TrackerItemReferenceData {

		@JsonProperty
		/* package */ ESuspectPropagation suspectPropagation;
	}

	@JsonProperty
	/* package */ TrackerItemReferenceData referenceData;

	@JsonProperty
	/* package */@Nullable Boolean testStepReuse;
}
