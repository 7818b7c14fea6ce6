package com.melnevo.index.architecture.external;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An upload of architectures: who uploaded them with which message, the uploaded architectures (paths and XML) and
 * the deleted architectures.
 */
@IndexValueClass(containedInBackup = true)
public class ArchitectureUploadInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	@JsonProperty("username")
	private final String username;

	/** The commit message. */
	@JsonProperty("message")
	private final String message;

	/** The paths of the uploaded architectures. */
	@JsonProperty("uniformPaths")
	private final ArrayList<String> uniformPaths;

	/** The XML of the uploaded architectures, in the order of the paths. */
	@JsonProperty("architectures")
	private final ArrayList<String> architectures;

	/** The paths of the deleted architectures. */
	@JsonProperty("deletedArchitectures")
	private final ArrayList<String> deletedArchitectures;

	/** Constructor. */
	@JsonCreator
	public ArchitectureUploadInfo(@JsonProperty("username") String username, @JsonProperty("message") String message,
			@JsonProperty("uniformPaths") List<String> uniformPaths,
			@JsonProperty("architectures") List<String> architectures,
			@JsonProperty("deletedArchitectures") List<String> deletedArchitectures) {
		this.username = username;
		this.message = message;
		this.uniformPaths = new ArrayList<>(uniformPaths);
		this.architectures = new ArrayList<>(architectures);
		this.deletedArchitectures = new ArrayList<>(deletedArchitectures);
	}

	/** Returns the name of the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the paths of the uploaded architectures. */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/** Returns the XML of the uploaded architectures, in the order of the paths. */
	public List<String> getArchitectures() {
		return architectures;
	}

	/** Returns the paths of the deleted architectures. */
	public List<String> getDeletedArchitectures() {
		return deletedArchitectures;
	}

	/** Returns whether the upload adds, changes or deletes the architecture. */
	public boolean containsArchitecture(String uniformPath) {
		return uniformPaths.contains(uniformPath) || deletedArchitectures.contains(uniformPath);
	}
}
