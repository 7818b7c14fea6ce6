package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serial;
import java.io.Serializable;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The options that were used for the instance comparison computation.
 * The optional {@link #remoteInstanceCredentials} are set if a remote instance is compared against.
 * {@link #externallyUploadedSnapshot} indicates whether the snapshot was uploaded externally.
 */
@IndexValueClass
public class InstanceComparisonComputationOptions implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final String REMOTE_INSTANCE_CREDENTIALS_PROPERTY = "remoteInstanceCredentials";

	@JsonProperty
	private final @Nullable InstanceCredentials remoteInstanceCredentials;

	@JsonProperty
	private final String localSnapshotId;

	@JsonProperty
	private final String remoteSnapshotId;

	@JsonProperty()
	private final boolean externallyUploadedSnapshot;

	@JsonProperty()
	private final String username;

	@JsonCreator
	public InstanceComparisonComputationOptions(@JsonProperty @Nullable InstanceCredentials remoteInstanceCredentials,
												@JsonProperty String localSnapshotId,
												@JsonProperty String remoteSnapshotId,
												@JsonProperty boolean externallyUploadedSnapshot,
												@JsonProperty String username) {
		this.remoteInstanceCredentials = remoteInstanceCredentials;
		this.localSnapshotId = localSnapshotId;
		this.remoteSnapshotId = remoteSnapshotId;
		this.externallyUploadedSnapshot = externallyUploadedSnapshot;
		this.username = username;
	}

	/**
	 * Credentials for the remote Melnevo instance being compared against, or empty if the remote server is not used.
	 */
	public Optional<InstanceCredentials> getRemoteInstanceCredentials() {
		// Credentials may be null when the comparison does not use a remote server, so they are
		// wrapped as an Optional.
		return Optional.ofNullable(remoteInstanceCredentials);
	}

	/**
	 * The id of the local snapshot being compared.
	 */
	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	/**
	 * The id of the remote snapshot being compared.
	 */
	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	/**
	 * Name of the user that initiated this computation.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Whether the snapshot was uploaded externally.
	 */
	public boolean isExternallyUploadedSnapshot() {
		return externallyUploadedSnapshot;
	}

	/**
	 * The credentials for connecting to the remote instance are only serialized in redacted form, as they are
	 * sensitive.
	 */
	@JsonGetter(REMOTE_INSTANCE_CREDENTIALS_PROPERTY)
	@Nullable InstanceCredentials getRedactedCredentials() {
		// A null value stays null instead of becoming redacted credentials.
		return remoteInstanceCredentials != null ? remoteInstanceCredentials.asRedacted() : null;
	}

}
