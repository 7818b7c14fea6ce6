package com.melnevo.index.repository.sap.abapsystem.importer;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The versions an SAP system reports in the log of an export: of the application server, SAP_BASIS and connector. */
@IndexValueClass(containedInBackup = true)
public class SapVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Value of versions that are not known. */
	public static final String UNKNOWN = "unknown";

	@JsonProperty("applicationServerVersion")
	private final String applicationServerVersion;

	@JsonProperty("basisVersion")
	private final String basisVersion;

	@JsonProperty("connectorVersion")
	private final String connectorVersion;

	/** Constructor; versions missing from the log are {@link #UNKNOWN}. */
	@JsonCreator
	public SapVersion(@JsonProperty("applicationServerVersion") @Nullable String applicationServerVersion,
			@JsonProperty("basisVersion") @Nullable String basisVersion,
			@JsonProperty("connectorVersion") @Nullable String connectorVersion) {
		this.applicationServerVersion = Objects.requireNonNullElse(applicationServerVersion, UNKNOWN);
		this.basisVersion = Objects.requireNonNullElse(basisVersion, UNKNOWN);
		this.connectorVersion = Objects.requireNonNullElse(connectorVersion, UNKNOWN);
	}

	/** Returns the version of systems that never reported one. */
	public static SapVersion getDefaultVersion() {
		return new SapVersion(null, null, null);
	}

	/** Returns the version of the application server (e.g. "SAP NetWeaver 7.50"). */
	public String getApplicationServerVersion() {
		return applicationServerVersion;
	}

	/** Returns the version of the SAP_BASIS component, which determines the ABAP language version. */
	public String getBasisVersion() {
		return basisVersion;
	}

	/** Returns the version of Melnevo's connector in the SAP system. */
	public String getConnectorVersion() {
		return connectorVersion;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SapVersion that && applicationServerVersion.equals(that.applicationServerVersion)
				&& basisVersion.equals(that.basisVersion) && connectorVersion.equals(that.connectorVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(applicationServerVersion, basisVersion, connectorVersion);
	}

	@Override
	public String toString() {
		return applicationServerVersion + " / " + basisVersion + " / " + connectorVersion;
	}
}
