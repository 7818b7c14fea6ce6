/*
 * Carries the inclusive end commit of a requirement related test query, bound from the JSON
 * property or query parameter named end, on top of the options inherited from
 * RelatedTestsRequestOptionsBase.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Query options, inputs and settings for a requirement related test query.
 */
public class RequirementRelatedTestsRequestOptions extends RelatedTestsRequestOptionsBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("end")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).")
	UnresolvedCommitDescriptor endCommit;

	/**
	 * Jackson builds instances through this no-argument constructor and then fills endCommit from
	 * the end property.
	 */
	@JsonCreator
	public RequirementRelatedTestsRequestOptions() {
		// just for json deserialization
	}

	@Override
	public UnresolvedCommitDescriptor getEndCommit() {
		// If no end value was bound, the field keeps Java's default of null.
		return endCommit;
	}
}
