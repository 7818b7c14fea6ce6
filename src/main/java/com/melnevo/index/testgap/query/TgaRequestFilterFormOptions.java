package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

/** View of the filter options as form params. */
public final class TgaRequestFilterFormOptions extends TgaRequestFilterOptionsBase {
	/** Whether to only consider execution. */
	@JsonProperty("executionOnly")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@FormParam(EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean executionOnly;

	/** Whether to only consider the churn. */
	@JsonProperty(CHURN_PARAMETER_NAME)
	@Parameter(description = CHURN_PARAMETER_DOC)
	@FormParam(CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean churn;

	/** Creates a new empty {@link TgaRequestFilterFormOptions}. */
	@JsonCreator
	public TgaRequestFilterFormOptions() {
		// the assignment is done via field injection
	}

	/**
	 * Reflects the form parameter; it is false when the parameter is absent, because of the
	 * default value.
	 */
	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	/**
	 * Reflects the churn form parameter, false by default; both flags may be set at once.
	 */
	@Override
	public boolean isChurn() {
		return churn;
	}
}
