package com.melnevo.service.external.input;

import com.melnevo.index.external.input.upload_sessions.EExistingUploadHandling;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.jspecify.annotations.Nullable;

/** Query options of the upload services that collect the uploaded data in an upload session. */
public class SessionBasedExternalAnalysisServiceQueryOptions extends ExternalUploadServiceQueryOptions {

	/** The upload message used if none is given. */
	public static final String DEFAULT_UPLOAD_MESSAGE = "External analysis data upload";

	/** The name of the message parameter. */
	public static final String MESSAGE_PARAMETER_NAME = "message";

	/** The name of the partition parameter. */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** The name of the parameter that makes the upload replace the existing uploads of the partition. */
	public static final String REPLACE_EXISTING_UPLOADS_PARAMETER_NAME = "replace-existing-uploads";

	@QueryParam(MESSAGE_PARAMETER_NAME)
	@DefaultValue(DEFAULT_UPLOAD_MESSAGE)
	@Parameter(description = "The message of the upload.")
	private String uploadMessage = DEFAULT_UPLOAD_MESSAGE;

	@QueryParam(PARTITION_PARAMETER_NAME)
	@Parameter(description = "The partition the uploaded data is stored in. Uploads to a partition replace the data "
			+ "of former uploads to the same partition.")
	private @Nullable String partition;

	@QueryParam(REPLACE_EXISTING_UPLOADS_PARAMETER_NAME)
	@Parameter(description = "Whether the upload replaces the uploads that are stored for the partition in an "
			+ "external storage, instead of adding to them.")
	private boolean replaceExistingUploads;

	/** Default constructor used for JAX-RS. */
	public SessionBasedExternalAnalysisServiceQueryOptions() {
		// required by JAX-RS
	}

	/** Creates options with the given upload and session parameters. */
	public SessionBasedExternalAnalysisServiceQueryOptions(ExternalUploadServiceQueryOptions parent,
			String uploadMessage, @Nullable String partition, boolean replaceExistingUploads) {
		super(parent);
		this.uploadMessage = uploadMessage;
		this.partition = partition;
		this.replaceExistingUploads = replaceExistingUploads;
	}

	/** Returns the upload message. */
	public String getUploadMessage() {
		return uploadMessage;
	}

	/** Sets the upload message. */
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	/** Returns the partition, or {@code null} if none was given. */
	public @Nullable String getPartition() {
		return partition;
	}

	/** Sets the partition. */
	public void setPartition(String partition) {
		this.partition = partition;
	}

	/** Returns whether the upload replaces the existing uploads of its partition in an external storage. */
	public boolean isReplaceExistingUploads() {
		return replaceExistingUploads;
	}

	/** Returns how the upload treats the existing uploads of its partition. */
	public EExistingUploadHandling getExistingUploadHandling() {
		if (replaceExistingUploads) {
			return EExistingUploadHandling.REPLACE;
		}
		return EExistingUploadHandling.ACCUMULATE;
	}

	@Override
	public String toString() {
		return "[commit=" + getCommit() + ", revision=" + getRevision() + ", repository=" + getRepository()
				+ ", git-tag=" + getGitTag() + ", partition=" + partition + ", message=" + uploadMessage
				+ ", replace-existing-uploads=" + replaceExistingUploads + "]";
	}
}
