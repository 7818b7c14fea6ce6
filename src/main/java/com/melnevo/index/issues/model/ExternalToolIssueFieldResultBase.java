/*
 * Holds the error message shared by external-tool field results; Jackson writes it to JSON through
 * the annotated field.
 */
package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.VisibleForTesting;

/** Contains the result of a external tool request for fields. */
@ExportToTypeScript
public class ExternalToolIssueFieldResultBase {

	@JsonProperty
	protected final String errorMessage;

	public ExternalToolIssueFieldResultBase(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Read access is provided for tests.
	 */
	@VisibleForTesting
	public String getErrorMessage() {
		return errorMessage;
	}
}
