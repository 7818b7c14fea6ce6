package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** View of the filter options as query params. */
public final class TgaRequestFilterQueryOptions extends TgaRequestFilterOptionsBase {
	/** Whether to only consider execution. */
	@JsonProperty("executionOnly")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(EXECUTION_ONLY_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean executionOnly;

	/** Whether to only consider the churn. */
	@JsonProperty(CHURN_PARAMETER_NAME)
	@Parameter(description = CHURN_PARAMETER_DOC)
	@QueryParam(CHURN_PARAMETER_NAME)
	@DefaultValue("false")
	private boolean churn;

	/** Creates a new empty {@link TgaRequestFilterQueryOptions}. */
	@JsonCreator
	public TgaRequestFilterQueryOptions() {
		// the assignment is done via field injection
	}

	/** Creates a new {@link TgaRequestFilterQueryOptions} from the given parameters. */
	public TgaRequestFilterQueryOptions(boolean executionOnly, boolean churn) {
		// Lets callers build options directly without parameter injection; any combination of the
		// two flags is accepted.
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	@Override
	public boolean isExecutionOnly() {
		// It is false when the query parameter is missing.
		return executionOnly;
	}

	@Override
	public boolean isChurn() {
		return churn;
	}
}
