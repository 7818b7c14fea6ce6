/*
 * Builds coverage-source settings for test-gap services from either GET query parameters or a JSON
 * POST body. It adds execution-only and churn flags to the partition and cross-annotation settings
 * stored in CoverageSourceOptionsBase. IssueCoverageSourceOptions.createFromHttpQuery calls this
 * factory first and then copies the base fields into its own options.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Represents options given to TGA-related services configuring which coverage data sources to consider for that
 * service.
 */
public class CoverageSourceOptions extends CoverageSourceOptionsBase {

	/**
	 * GET parameter names, which differ from the JSON property names, for example "project"
	 * against "crossAnnotationProjects", so a client must use the naming that matches its HTTP
	 * method.
	 */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "project";
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "executionOnly";
	public static final String CHURN_PARAMETER_NAME = "churn";

	private static final String IS_CHURN_PROPERTY = "isChurn";
	private static final String IS_EXECUTION_ONLY_PROPERTY = "isExecutionOnly";

	@JsonProperty(IS_EXECUTION_ONLY_PROPERTY)
	private final boolean isExecutionOnly;

	@JsonProperty(IS_CHURN_PROPERTY)
	private final boolean isChurn;

	/** Constructs a full coverage source configuration. */
	@JsonCreator
	// @formatter:off
	public CoverageSourceOptions(@JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY) List<String> crossAnnotationProjectPatterns,
								 @JsonProperty(PARTITIONS_PROPERTY) List<String> partitions,
								 @JsonProperty(USE_ALL_PARTITIONS_PROPERTY) boolean useAllPartitions,
								 @JsonProperty(IS_EXECUTION_ONLY_PROPERTY) boolean isExecutionOnly,
		@JsonProperty(IS_CHURN_PROPERTY) boolean isChurn) {
		super(crossAnnotationProjectPatterns, partitions, useAllPartitions);
		this.isExecutionOnly = isExecutionOnly;
		this.isChurn = isChurn;
		// @formatter:on
	}

	@Override
	public boolean isExecutionOnly() {
		return isExecutionOnly;
	}

	@Override
	public boolean isChurn() {
		return isChurn;
	}

	/** Creates a {@link CoverageSourceOptions} instance from the given HTTP query. */
	public static CoverageSourceOptions createFromHttpQuery(HttpQuery query) throws BadRequestException {
		switch (query.getMethod()) {
		case GET:
			boolean useAllPartitions = query.getBooleanParameter(ALL_PARTITIONS_PARAMETER_NAME);
			List<String> partitions = query.getMultiParameterAsStringList(PARTITIONS_PARAMETER_NAME);
			// GET alone falls back to all partitions. A query with allPartitions=false and no
			// partitions parameter still considers every partition, while a POST body keeps its
			// flag unchanged.
			if (partitions.isEmpty()) {
				useAllPartitions = true;
			}
			return new CoverageSourceOptions(query.getMultiParameterAsStringList(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME),
					partitions, useAllPartitions, query.getBooleanParameter(EXECUTION_ONLY_PARAMETER_NAME),
					query.getBooleanParameter(CHURN_PARAMETER_NAME));
		case POST:
			try {
				// Parse failures are rethrown as BadRequestException, so malformed content is
				// reported as a bad request rather than as an internal error.
				return JsonUtils.deserializeFromJson(query.getContent(), CoverageSourceOptions.class);
			} catch (SolmeRioException e) {
				throw new BadRequestException("Unable to parse content of query", e);
			}
		default:
			// Any other method, such as PUT, is rejected before a query parameter or the body is
			// read.
			throw new BadRequestException("Just GET and POST are supported for coverage source parameters");
		}
	}

}
