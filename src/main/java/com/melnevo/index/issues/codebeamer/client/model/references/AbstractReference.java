package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A reference to an entity of the Codebeamer API. The "type" property selects the concrete
 * subclass and stays readable as {@link #getType()}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = ArtifactReferenceField.class, name = "ArtifactReferenceField"),
		@JsonSubTypes.Type(value = ChoiceOptionReference.class, name = "ChoiceOptionReference"),
		@JsonSubTypes.Type(value = CommentReference.class, name = "CommentReference"),
		@JsonSubTypes.Type(value = DependencyEntityReference.class, name = "DependencyEntityReference"),
		@JsonSubTypes.Type(value = FieldReference.class, name = "FieldReference"),
		@JsonSubTypes.Type(value = TrackerItemReference.class, name = "TrackerItemReference"),
		@JsonSubTypes.Type(value = TrackerReference.class, name = "TrackerReference"),
		@JsonSubTypes.Type(value = UserReference.class, name = "UserReference"),
})
public abstract class AbstractReference {

	@JsonProperty
	/* package */ int id;

	@JsonProperty
	/* package */ String name;

	@JsonProperty
	/* package */ String type;

	/** Returns the ID of the referenced entity. */
	public int getId() {
		return id;
	}

	/** Returns the name of the referenced entity. */
	public String getName() {
		return name;
	}

	/** Returns the type name of this reference. */
	public String getType() {
		return type;
	}
}
