package com.melnevo.index.repository.sca;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result of scanning one version of a build.
 *
 * @param lastScanTimestamp when the scan was done (milliseconds); a changed value means the scan must be read again
 * @param vulnerabilities   the vulnerabilities found in the dependencies of the build
 * @param violations        the violations of the policies of the tool
 * @param build             the name and version of the build
 */
@IndexValueClass(containedInBackup = true)
public record BuildScanResult(@JsonProperty("lastScanTimestamp") long lastScanTimestamp,
		@JsonProperty("vulnerabilities") List<CompositionVulnerability> vulnerabilities,
		@JsonProperty("violations") List<CompositionViolation> violations,
		@JsonProperty("build") NameWithVersion build) implements Serializable {
}
