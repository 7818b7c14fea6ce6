package com.melnevo.index.issues.model;

import com.melnevo.wia.ExternalToolIssueCustomField;

import org.jspecify.annotations.Nullable;

/**
 * The result of validating a custom field configured for an external tool: either the field as the tool knows it, or
 * an error message.
 */
public interface IExternalToolIssueCustomFieldValidationResult {

	/** Whether the field was found in the tool. */
	boolean isSuccessful();

	/** Returns the error message if the validation failed, else <code>null</code>. */
	@Nullable String errorMessage();

	/** Returns the validated field if the validation succeeded, else <code>null</code>. */
	@Nullable ExternalToolIssueCustomField validatedCustomField();

	/** Returns a successful result for the validated field. */
	static IExternalToolIssueCustomFieldValidationResult success(ExternalToolIssueCustomField field) {
		return new Result(true, null, field);
	}

	/** Returns a failed result with the error message. */
	static IExternalToolIssueCustomFieldValidationResult failure(String errorMessage) {
		return new Result(false, errorMessage, null);
	}

	/**
	 * Plain implementation of the validation result.
	 *
	 * @param isSuccessful         whether the field was found
	 * @param errorMessage         the error message of a failed validation
	 * @param validatedCustomField the field of a successful validation
	 */
	record Result(boolean isSuccessful, @Nullable String errorMessage,
			@Nullable ExternalToolIssueCustomField validatedCustomField)
			implements IExternalToolIssueCustomFieldValidationResult {
	}
}
