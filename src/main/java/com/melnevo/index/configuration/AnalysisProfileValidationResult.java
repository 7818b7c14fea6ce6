package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.CodeScopeValidationViolation;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.util.Collection;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents the result of validating an {@link AnalysisProfile}, containing an error message
 * and optional code scope validation violations.
 */
public class AnalysisProfileValidationResult {

	/**
	 * One constant keeps the field and constructor parameter mapped to the same JSON property
	 * name.
	 */
	private static final String CODE_SCOPE_VIOLATIONS_PROPERTY = "codeScopeViolations";

	@JsonProperty
	private final @NonNull String message;
	@JsonProperty(CODE_SCOPE_VIOLATIONS_PROPERTY)
	private final @Nullable Collection<CodeScopeValidationViolation> codeScopeValidationViolations;

	/**
	 * Private, reachable through the factories and through Jackson via the annotated parameters.
	 */
	private AnalysisProfileValidationResult(
			@JsonProperty @NonNull String message,
			@JsonProperty(CODE_SCOPE_VIOLATIONS_PROPERTY) @Nullable Collection<CodeScopeValidationViolation> codeScopeValidationViolations) {
		this.message = message;
		this.codeScopeValidationViolations = codeScopeValidationViolations;
	}

	/**
	 * Creates a validation result from a project configuration exception, including its code scope violations.
	 */
	public static AnalysisProfileValidationResult from(ProjectConfigurationException e) {
		// Carries along the exception's code scope violations, which may be null.
		return new AnalysisProfileValidationResult(e.getMessage(), e.getCodeScopeViolations());
	}

	/**
	 * Creates a validation result from an exception message without code scope violations.
	 */
	public static AnalysisProfileValidationResult from(Exception e) {
		// Message is taken as is and may be null despite the NonNull annotation on the field.
		return new AnalysisProfileValidationResult(e.getMessage(), null);
	}

	public @NonNull String getMessage() {
		return message;
	}

}
