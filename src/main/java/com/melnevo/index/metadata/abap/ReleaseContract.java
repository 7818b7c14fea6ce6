package com.melnevo.index.metadata.abap;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The release contract (API state) of an ABAP object, as reported by the SAP system. */
public class ReleaseContract implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("subObjectName")
	private final @Nullable String subObjectName;

	@JsonProperty("subObjectType")
	private final @Nullable String subObjectType;

	@JsonProperty("compatibilityContract")
	private final @Nullable ECompatibilityContract compatibilityContract;

	@JsonProperty("releaseState")
	private final @Nullable EReleaseState releaseState;

	@JsonProperty("useInKeyUserApps")
	private final boolean useInKeyUserApps;

	@JsonProperty("useInSapCloudPlatform")
	private final boolean useInSapCloudPlatform;

	/** Constructor. */
	@JsonCreator
	public ReleaseContract(@JsonProperty("subObjectName") @Nullable String subObjectName,
			@JsonProperty("subObjectType") @Nullable String subObjectType,
			@JsonProperty("compatibilityContract") @Nullable ECompatibilityContract compatibilityContract,
			@JsonProperty("releaseState") @Nullable EReleaseState releaseState,
			@JsonProperty("useInKeyUserApps") boolean useInKeyUserApps,
			@JsonProperty("useInSapCloudPlatform") boolean useInSapCloudPlatform) {
		this.subObjectName = subObjectName;
		this.subObjectType = subObjectType;
		this.compatibilityContract = compatibilityContract;
		this.releaseState = releaseState;
		this.useInKeyUserApps = useInKeyUserApps;
		this.useInSapCloudPlatform = useInSapCloudPlatform;
	}

	/** Returns the name of the sub object the contract applies to. */
	public @Nullable String getSubObjectName() {
		return subObjectName;
	}

	/** Returns the type of the sub object the contract applies to. */
	public @Nullable String getSubObjectType() {
		return subObjectType;
	}

	/** Returns the compatibility contract. */
	public @Nullable ECompatibilityContract getCompatibilityContract() {
		return compatibilityContract;
	}

	/** Returns the release state. */
	public @Nullable EReleaseState getReleaseState() {
		return releaseState;
	}

	/** Returns whether the object may be used in key user apps. */
	public boolean isUseInKeyUserApps() {
		return useInKeyUserApps;
	}

	/** Returns whether the object may be used in the SAP cloud platform. */
	public boolean isUseInSapCloudPlatform() {
		return useInSapCloudPlatform;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (!(other instanceof ReleaseContract that)) {
			return false;
		}
		return useInKeyUserApps == that.useInKeyUserApps && useInSapCloudPlatform == that.useInSapCloudPlatform
				&& Objects.equals(subObjectName, that.subObjectName)
				&& Objects.equals(subObjectType, that.subObjectType)
				&& compatibilityContract == that.compatibilityContract && releaseState == that.releaseState;
	}

	@Override
	public int hashCode() {
		return Objects.hash(subObjectName, subObjectType, compatibilityContract, releaseState, useInKeyUserApps,
				useInSapCloudPlatform);
	}

	@Override
	public String toString() {
		return "ReleaseContract{subObjectName=" + subObjectName + ", subObjectType=" + subObjectType
				+ ", compatibilityContract=" + compatibilityContract + ", releaseState=" + releaseState
				+ ", useInKeyUserApps=" + useInKeyUserApps + ", useInSapCloudPlatform=" + useInSapCloudPlatform + "}";
	}
}
