package com.melnevo.index.repository.sca;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A version of a scanned build.
 *
 * @param version             the version
 * @param violations          the number of violations of the version
 * @param createdAt           when the version was built
 * @param status              the status of the version in the scanner
 * @param componentId         the identifier of the build in the scanner
 * @param securityIssuesCount the number of security issues
 * @param packageId           the identifier of the package of the build
 * @param scanStatus          the status of the last scan, e.g. "done", empty if unknown
 * @param scanDate            the (ISO-8601) time of the last scan, empty if unknown
 */
@IndexValueClass(containedInBackup = true)
public record BuildVersion(@JsonProperty("version") String version, @JsonProperty("violations") int violations,
		@JsonProperty("createdAt") String createdAt, @JsonProperty("status") String status,
		@JsonProperty("componentId") String componentId,
		@JsonProperty("securityIssuesCount") int securityIssuesCount, @JsonProperty("packageId") String packageId,
		@JsonProperty("scanStatus") String scanStatus, @JsonProperty("scanDate") String scanDate)
		implements Serializable {
}
