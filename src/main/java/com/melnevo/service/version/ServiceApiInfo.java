/*
 * Value object written as the JSON body of the API info endpoint; Jackson serializes the four
 * annotated fields directly. The three constructor arguments are fixed once the object is created.
 * maxApiVersion is filled from the current product version whenever an instance is built.
 * Equality, hashing and the string form use only the three constructor values.
 */
package com.melnevo.service.version;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.melnevo.core.migration.EMelnevoVersion;
import org.solmerio.lib.commons.version.Version;

/**
 * Information about the service API.
 */
public class ServiceApiInfo {

    /**
     * The current API version.
     */
    @JsonProperty
    private final int apiVersion;

    /**
     * The smallest API version still supported.
     */
    @JsonProperty
    private final int minSupportedApiVersion;

    /**
     * The URL to contact the administrator.
     */
    @JsonProperty
    private final String adminContactUrl;

    /**
     * The newest version of the public REST API that the server serves.
     */
    @JsonProperty
    private Version maxApiVersion = EMelnevoVersion.CURRENT_VERSION.toVersionObject();

    public ServiceApiInfo(int apiVersion, int minSupportedApiVersion, String adminContactUrl) {
        this.apiVersion = apiVersion;
        this.minSupportedApiVersion = minSupportedApiVersion;
        this.adminContactUrl = adminContactUrl;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public int getMinSupportedApiVersion() {
        return minSupportedApiVersion;
    }

    public String getAdminContextUrl() {
        return adminContactUrl;
    }

    public Version getMaxApiVersion() {
        return maxApiVersion;
    }

    /**
     * maxApiVersion is left out here and in equals, so two instances built from the same three
     * arguments hash alike and compare equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(adminContactUrl, apiVersion, minSupportedApiVersion);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so null returns false here; instances of subclasses pass
        // this check.
        if (!(obj instanceof ServiceApiInfo)) {
            return false;
        }

        ServiceApiInfo other = (ServiceApiInfo) obj;
        if (!Objects.equal(adminContactUrl, other.adminContactUrl)) {
            return false;
        }

        // Objects.equal boxes the int fields, which for ints gives the same result as a plain ==
        // comparison.
        if (!Objects.equal(apiVersion, other.apiVersion)) {
            return false;
        }

        if (!Objects.equal(minSupportedApiVersion, other.minSupportedApiVersion)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "ServiceApiInfo [apiVersion=" + apiVersion + ", minSupportedApiVersion=" + minSupportedApiVersion +
                ", adminContactUrl=" + adminContactUrl + "]";
    }

}
