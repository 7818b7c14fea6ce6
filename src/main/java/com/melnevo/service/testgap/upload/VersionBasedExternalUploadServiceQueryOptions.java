package com.melnevo.service.testgap.upload;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Options of uploads that refer to a version of the analyzed program (e.g. .NET traces or Istanbul coverage of a
 * deployed application) instead of a commit. The commit is derived from the version via the uploaded version
 * information.
 */
public class VersionBasedExternalUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** Name of the query parameter for the version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** The version of the program the upload refers to. */
	@QueryParam(VERSION_PARAMETER_NAME)
	@Parameter(description = "The version of the program the uploaded data refers to.", required = true)
	private String version;

	/** Returns the version of the program the upload refers to. */
	public String getVersion() {
		return version;
	}

	/** Sets the version of the program the upload refers to. */
	public void setVersion(String version) {
		this.version = version;
	}
}
