/*
 * Holds the query options of the report upload endpoint: the report format and an optional path
 * prefix on top of the inherited session options. The framework fills the fields from query
 * parameters through the no-argument constructor, while the copy constructor builds an instance
 * from existing session options.
 */
package com.melnevo.service.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

public class ExternalReportUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** Query param for the report format. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** Query param for the path prefix. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	@Parameter(description = "The format of the uploaded report.", required = true)
	@QueryParam(FORMAT_PARAMETER_NAME)
	private EReportFormat format;

	/**
	 * The path prefix stays null when the query parameter is omitted, which the upload service
	 * treats as no prefix.
	 */
	@Parameter(description = "The path prefix for the uploaded test artifacts. For coverage reports the covered paths are only matched against those files that have the specified prefix within the Melnevo project. This can be used if the same package structures and classes appear in multiple subfolders of a project. For test execution reports the prefix is prepended to the test execution names, which allows to make otherwise ambiguous test paths unique.")
	@QueryParam(PATH_PREFIX_PARAMETER_NAME)
	private String pathPrefix;

	/** Creates a new query options object by copying over the parent's query options. */
	public ExternalReportUploadServiceQueryOptions(SessionBasedExternalAnalysisServiceQueryOptions parent,
			EReportFormat format, String pathPrefix) {
		// Carries the parent's upload message, partition and replace-existing-uploads flag over
		// into the new instance, then sets the two report-specific values.
		super(parent, parent.getUploadMessage(), parent.getPartition(), parent.isReplaceExistingUploads());
		this.format = format;
		this.pathPrefix = pathPrefix;
	}

	/**
	 * The no-argument constructor lets the object be created empty so that its fields can be
	 * filled from the query parameters afterwards.
	 */
	@JsonCreator
	public ExternalReportUploadServiceQueryOptions() {

	}

	public EReportFormat getFormat() {
		return format;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}
}
