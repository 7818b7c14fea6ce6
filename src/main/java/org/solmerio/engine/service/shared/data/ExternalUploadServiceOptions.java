package org.solmerio.engine.service.shared.data;

import jakarta.ws.rs.client.WebTarget;

import com.melnevo.index.report.EReportFormat;

/**
 * Contains options for specifying the revision name, repository identifier, and branch name for which an external analysis should be uploaded
 */
public class ExternalUploadServiceOptions {

	/** Report format*/
	private final EReportFormat reportFormat;

	/** Commit options */
	private final CommitServiceOptions commitServiceOptions;

	/** Session ID*/
	public final String sessionId;

	/** Path prefix*/
	private final String pathPrefix;

	/** Partition to be uploaded into*/
	private final String partition;

	/**
	 * Constructor
	 */
	public ExternalUploadServiceOptions(EReportFormat reportFormat, CommitServiceOptions commitServiceOptions, String sessionId,
			String pathPrefix, String partition) {
		this.reportFormat = reportFormat;
		this.commitServiceOptions = commitServiceOptions;
		// A null session ID is replaced by "auto-create", so the field is never null.
		if (sessionId == null) {
			this.sessionId = "auto-create";
		} else {
			this.sessionId = sessionId;
		}
		this.pathPrefix = pathPrefix;
		this.partition = partition;
	}

	/**
	 * Appends the given values of the options as query parameters
	 */
	public WebTarget augmentWebTargetFromOptions(WebTarget webTarget) {
		// Format and partition are always sent; reportFormat must be non-null or name() throws.
		webTarget = webTarget.queryParam("format", reportFormat.name()).queryParam("partition", partition);

		// The path prefix is optional and left out of the query when absent.
		if (pathPrefix != null) {
			webTarget = webTarget.queryParam("path-prefix", pathPrefix);
		}

		// Commit options are appended last and must be non-null.
		return commitServiceOptions.appendValuesTo(webTarget);
	}
}
