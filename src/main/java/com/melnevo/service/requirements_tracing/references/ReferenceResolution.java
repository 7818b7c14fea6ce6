package com.melnevo.service.requirements_tracing.references;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issue_reference.SpecItemCodeReference;

import java.util.List;

/**
 * The places in the code that reference a spec item.
 *
 * @param codeReferences
 *            the code references, sorted
 */
public record ReferenceResolution(@JsonProperty List<SpecItemCodeReference> codeReferences) {

	/** Constructor for Jackson. */
	@JsonCreator
	public ReferenceResolution {
	}
}
