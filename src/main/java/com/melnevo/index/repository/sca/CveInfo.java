package com.melnevo.index.repository.sca;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A CVE linked to a vulnerability.
 *
 * @param cve     the CVE identifier, e.g. "CVE-2021-44228"
 * @param cwe     the CWE identifiers of the weakness
 * @param cvss_v2 the CVSS v2 score vector, may be empty
 * @param cvss_v3 the CVSS v3 score vector starting with the base score, e.g. "9/CVSS:3.0/AV:L/...", may be empty
 */
@IndexValueClass(containedInBackup = true)
public record CveInfo(@JsonProperty("cve") String cve, @JsonProperty("cwe") List<String> cwe,
		@JsonProperty("cvss_v2") String cvss_v2, @JsonProperty("cvss_v3") String cvss_v3) implements Serializable {
}
