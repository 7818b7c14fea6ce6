/*
 * Carries the custom fields that an external tool returned, or an error message if the request
 * failed. The JSON creator builds the error form, starting with an empty field list. The list
 * constructor builds the success form and passes an empty error message to the base.
 */
package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Contains the result of a external tool request for custom fields. */
public class ExternalToolIssueCustomFieldResult extends ExternalToolIssueFieldResultBase {

	@JsonProperty
	private final List<ExternalToolIssueCustomField> customFields;

	@JsonCreator
	public ExternalToolIssueCustomFieldResult(@JsonProperty String errorMessage) {
		super(errorMessage);
		customFields = Collections.emptyList();
	}

	public ExternalToolIssueCustomFieldResult(List<ExternalToolIssueCustomField> customFields) {
		super("");
		this.customFields = customFields;
	}

	public List<ExternalToolIssueCustomField> getCustomFields() {
		// Each call returns a fresh copy, so callers can change the returned list without touching
		// the stored one.
		return new ArrayList<>(this.customFields);
	}
}
