/*
 * Jackson-mapped data holder for a tracker field reference: each annotated package-private field
 * is filled from the JSON property of the same name, on top of what AbstractReference maps.
 * mandatoryInStatuses holds nested choice option references.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ArtifactReferenceField extends AbstractReference {

	@JsonProperty
	/* package */String description;

	@JsonProperty
	/* package */String formula;

	@JsonProperty
	/* package */boolean hidden;

	@JsonProperty
	/* package */String hideIfDependencyFormula;

	@JsonProperty
	/* package */String legacyRestName;

	@JsonProperty
	/* package */ String mandatoryIfDependencyFormula;

	@JsonProperty
	/* package */ List<ChoiceOptionReference> mandatoryInStatuses;

	@JsonProperty
	/* package */String title;

	@JsonProperty
	/* package */String trackerItemField;

	@JsonProperty
	/* package */String valueModel;
}
