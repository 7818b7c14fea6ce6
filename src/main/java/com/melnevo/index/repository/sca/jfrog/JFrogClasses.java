/*
 * Groups the JSON records used for JFrog Xray data as nested records. Each component is bound to
 * its JSON key through @JsonProperty, and the accessors repeat the same annotation. Small records
 * nest inside larger ones: XrayScanStatus wraps a status summary, XrayBuildVersion holds SecIssues
 * and a scan status, and BuildSummary combines build info with lists of issues, licenses,
 * operational risks and errors. XrayListResponse is a generic wrapper with items and a total
 * count, IgnoreRulesResponse wraps ignore rules, and BuildDetails wraps detailed build info with
 * its VCS entries.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class JFrogClasses {

	/**
	 * Summary of one build: its repository, latest version and build time as strings, a version
	 * count and an update time. The JSON keys are snake_case, while the Java names are camelCase.
	 */
	public record XrayBuildInfo(@JsonProperty String name, @JsonProperty("build_repository") String buildRepository,
								@JsonProperty("latest_version") String latestVersion,
								@JsonProperty("latest_build_time") String latestBuildTime,
								@JsonProperty("number_of_versions") int numberOfVersions,
								@JsonProperty("updated_at") String updatedAt) implements Serializable {

		@JsonProperty
		public String name() {
			return name;
		}

		@JsonProperty("build_repository")
		public String buildRepository() {
			return buildRepository;
		}

		@JsonProperty("latest_version")
		public String latestVersion() {
			return latestVersion;
		}

		@JsonProperty("latest_build_time")
		public String latestBuildTime() {
			return latestBuildTime;
		}

		@JsonProperty("number_of_versions")
		public int numberOfVersions() {
			return numberOfVersions;
		}

		@JsonProperty("updated_at")
		public String updatedAt() {
			return updatedAt;
		}
	}

	/**
	 * One CVE entry: the id, its CWE list and the CVSS v2 and v3 values kept as raw strings;
	 * cvss_v3 may be null.
	 */
	record XrayCve(@JsonProperty String cve, @JsonProperty List<String> cwe,
				   @JsonProperty String cvss_v2, @JsonProperty @Nullable String cvss_v3) implements Serializable {

		@JsonProperty
		public String cve() {
			return cve;
		}

		@JsonProperty
		public List<String> cwe() {
			return cwe;
		}

		@JsonProperty
		public String cvss_v2() {
			return cvss_v2;
		}

		@JsonProperty
		public @Nullable String cvss_v3() {
			return cvss_v3;
		}
	}

	/**
	 * A status text and a time, both kept as unparsed strings.
	 */
	record XrayScanStatusSummary(@JsonProperty String status, @JsonProperty String time) implements Serializable {

		@JsonProperty
		public String status() {
			return status;
		}

		@JsonProperty
		public String time() {
			return time;
		}
	}

	/**
	 * Wraps the overall scan status, found under the key overall.
	 */
	record XrayScanStatus(@JsonProperty XrayScanStatusSummary overall) implements Serializable {

		@JsonProperty
		public XrayScanStatusSummary overall() {
			return overall;
		}
	}

	/**
	 * One version of a build, with its security issue total, violation count, timestamps and CI
	 * metadata. Only component_id and scans_status are mapped to camelCase Java names; the other
	 * components keep their snake_case names in Java.
	 */
	public record XrayBuildVersion(
			@JsonProperty String version, @JsonProperty XrayBuildVersion.SecIssues sec_issues, @JsonProperty int violations,
			@JsonProperty String created_at, @JsonProperty String status, @JsonProperty String ci_server,
			@JsonProperty String build_agent, @JsonProperty String agent, @JsonProperty("component_id") String componentId,
			@JsonProperty String package_id, @JsonProperty("scans_status") XrayScanStatus scanStatus) implements Serializable {

		@JsonProperty
		public String version() {
			return version;
		}

		/**
		 * The component list declares this type as XrayBuildVersion.SecIssues and the accessor as
		 * SecIssues; both refer to the same nested record.
		 */
		@JsonProperty
		public SecIssues sec_issues() {
			return sec_issues;
		}

		@JsonProperty
		public int violations() {
			return violations;
		}

		@JsonProperty
		public String created_at() {
			return created_at;
		}

		@JsonProperty
		public String status() {
			return status;
		}

		@JsonProperty
		public String ci_server() {
			return ci_server;
		}

		@JsonProperty
		public String build_agent() {
			return build_agent;
		}

		@JsonProperty
		public String agent() {
			return agent;
		}

		@JsonProperty("component_id")
		public String componentId() {
			return componentId;
		}

		@JsonProperty
		public String package_id() {
			return package_id;
		}

		@JsonProperty("scans_status")
		public XrayScanStatus scanStatus() {
			return scanStatus;
		}

		/**
		 * Only the total count is read from the nested sec_issues object.
		 */
		public record SecIssues(@JsonProperty int total) implements Serializable {
			@JsonProperty
			public int total() {
				return total;
			}
		}
	}

	/**
	 * Identifies the scanned build inside a build summary, including its package type, path and
	 * sha256 checksum.
	 */
	record BuildSummaryInfo(@JsonProperty String name, @JsonProperty String component_id,
							@JsonProperty String pkg_type, @JsonProperty String path, @JsonProperty String sha256) implements Serializable {

		@JsonProperty
		public String name() {
			return name;
		}

		@JsonProperty
		public String component_id() {
			return component_id;
		}

		@JsonProperty
		public String pkg_type() {
			return pkg_type;
		}

		@JsonProperty
		public String path() {
			return path;
		}

		@JsonProperty
		public String sha256() {
			return sha256;
		}
	}

	// API structures

	record XrayIssueInfo(@JsonProperty("issue_id") String issueId, @JsonProperty String summary,
						 @JsonProperty String description,
						 @JsonProperty("issue_type") String issueType, @JsonProperty String severity,
						 @JsonProperty String provider,
						 @JsonProperty String created, @JsonProperty("impact_path") @Nullable List<String> impactPath,
						 @JsonProperty @Nullable List<XrayCve> cves,
						 @JsonProperty("component_physical_paths") @Nullable List<String> componentPhysicalPaths) implements Serializable {

		@JsonProperty("issue_id")
		public String issueId() {
			return issueId;
		}

		@JsonProperty
		public String summary() {
			return summary;
		}

		@JsonProperty
		public String description() {
			return description;
		}

		@JsonProperty("issue_type")
		public String issueType() {
			return issueType;
		}

		@JsonProperty
		public String severity() {
			return severity;
		}

		@JsonProperty
		public String provider() {
			return provider;
		}

		@JsonProperty
		public String created() {
			return created;
		}

		/**
		 * May be null, so callers must check it before iterating.
		 */
		@JsonProperty("impact_path")
		public @Nullable List<String> impactPath() {
			return impactPath;
		}

		/**
		 * May be null like the impact path; an issue can therefore come without any CVE list.
		 */
		@JsonProperty
		public @Nullable List<XrayCve> cves() {
			return cves;
		}

		@JsonProperty("component_physical_paths")
		public @Nullable List<String> componentPhysicalPaths() {
			return componentPhysicalPaths;
		}
	}

	/**
	 * A license with its short and full names, info links, and the components it applies to, all
	 * as plain strings.
	 */
	record XrayLicenseInfo(@JsonProperty String name, @JsonProperty String full_name,
						   @JsonProperty List<String> more_info_url,
						   @JsonProperty List<String> components) implements Serializable {

		@JsonProperty
		public String name() {
			return name;
		}

		@JsonProperty
		public String full_name() {
			return full_name;
		}

		@JsonProperty
		public List<String> more_info_url() {
			return more_info_url;
		}

		@JsonProperty
		public List<String> components() {
			return components;
		}
	}

	/**
	 * Operational risk of one component: risk level and reason, an end-of-life flag and message,
	 * the newest version, and activity figures. commits and committers are strings, while
	 * newer_versions and cadence are ints.
	 */
	record OperationalRiskInfo(@JsonProperty String component_id, @JsonProperty String risk,
							   @JsonProperty String risk_reason, @JsonProperty boolean is_eol,
							   @JsonProperty String eol_message, @JsonProperty String latest_version,
							   @JsonProperty int newer_versions, @JsonProperty int cadence,
							   @JsonProperty String commits, @JsonProperty String committers,
							   @JsonProperty String released) implements Serializable {

		@JsonProperty
		public String component_id() {
			return component_id;
		}

		@JsonProperty
		public String risk() {
			return risk;
		}

		@JsonProperty
		public String risk_reason() {
			return risk_reason;
		}

		@JsonProperty
		public boolean is_eol() {
			return is_eol;
		}

		@JsonProperty
		public String eol_message() {
			return eol_message;
		}

		@JsonProperty
		public String latest_version() {
			return latest_version;
		}

		@JsonProperty
		public int newer_versions() {
			return newer_versions;
		}

		@JsonProperty
		public int cadence() {
			return cadence;
		}

		@JsonProperty
		public String commits() {
			return commits;
		}

		@JsonProperty
		public String committers() {
			return committers;
		}

		@JsonProperty
		public String released() {
			return released;
		}
	}

	/**
	 * Pairs an identifier with an error message.
	 */
	record ErrorInfo(@JsonProperty String identifier, @JsonProperty String error) implements Serializable {

		@JsonProperty
		public String identifier() {
			return identifier;
		}

		@JsonProperty
		public String error() {
			return error;
		}
	}

	// Response structures
	record BuildSummary(@JsonProperty BuildSummaryInfo build, @JsonProperty List<XrayIssueInfo> issues,
						@JsonProperty List<XrayLicenseInfo> licenses,
						@JsonProperty("operational_risks") List<OperationalRiskInfo> operationalRisks,
						@JsonProperty List<ErrorInfo> errors) implements Serializable {

		@JsonProperty
		public BuildSummaryInfo build() {
			return build;
		}

		@JsonProperty
		public List<XrayIssueInfo> issues() {
			return issues;
		}

		@JsonProperty
		public List<XrayLicenseInfo> licenses() {
			return licenses;
		}

		/**
		 * operational_risks is the only multi-word key in this record, so it is the only one given
		 * an explicit JSON name.
		 */
		@JsonProperty("operational_risks")
		public List<OperationalRiskInfo> operationalRisks() {
			return operationalRisks;
		}

		@JsonProperty
		public List<ErrorInfo> errors() {
			return errors;
		}
	}

	/**
	 * Generic list wrapper; T is the item type that the caller deserializes data into, and
	 * total_count is read alongside it.
	 */
	record XrayListResponse<T>(@JsonProperty List<T> data, @JsonProperty("total_count") int totalCount) implements Serializable {

		@JsonProperty
		public List<T> data() {
			return data;
		}

		@JsonProperty("total_count")
		public int totalCount() {
			return totalCount;
		}
	}

	/**
	 * Holds ignore rules under data and, unlike XrayListResponse, has no total count.
	 */
	record IgnoreRulesResponse(@JsonProperty List<XrayViolationRule> data) implements Serializable {

		@JsonProperty
		public List<XrayViolationRule> data() {
			return data;
		}
	}

	/**
	 * An ignore rule as returned by Xray. Its filters reuse the IgnoreFilters type nested in
	 * JfrogXrayClient.IgnoreRuleRequest, so rules that are read back have the same filter shape as
	 * that request type.
	 */
	public record XrayViolationRule(
			@JsonProperty String id, @JsonProperty String created, @JsonProperty String author, @JsonProperty String notes,
			@JsonProperty("expires_at") String expiresAt, @JsonProperty("ignore_filters") JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters ignoreFilters) {

		@JsonProperty
		public String id() {
			return id;
		}

		@JsonProperty
		public String created() {
			return created;
		}

		@JsonProperty
		public String author() {
			return author;
		}

		@JsonProperty
		public String notes() {
			return notes;
		}

		@JsonProperty("expires_at")
		public String expiresAt() {
			return expiresAt;
		}

		@JsonProperty("ignore_filters")
		public JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters ignoreFilters() {
			return ignoreFilters;
		}
	}

	/**
	 * One VCS entry of a build: revision, commit message, branch and repository url.
	 */
	record Vcs(@JsonProperty String revision, @JsonProperty String message, @JsonProperty String branch, @JsonProperty String url) {
		@JsonProperty
		public String revision() {
			return revision;
		}

		@JsonProperty
		public String message() {
			return message;
		}

		@JsonProperty
		public String branch() {
			return branch;
		}

		@JsonProperty
		public String url() {
			return url;
		}
	}

	/**
	 * Full build info: free-form string properties, version, name, number, start time, duration
	 * and VCS entries.
	 */
	record DetailedBuildInfo(@JsonProperty Map<String, String> properties, @JsonProperty String version,
							 @JsonProperty String name, @JsonProperty String number, @JsonProperty String started,
							 @JsonProperty int durationMillis, @JsonProperty List<Vcs> vcs) {

		@JsonProperty
		public Map<String, String> properties() {
			return properties;
		}

		@JsonProperty
		public String version() {
			return version;
		}

		@JsonProperty
		public String name() {
			return name;
		}

		@JsonProperty
		public String number() {
			return number;
		}

		@JsonProperty
		public String started() {
			return started;
		}

		/**
		 * Kept as an int, so it can hold durations up to 2,147,483,647 ms, which is about 24.8
		 * days.
		 */
		@JsonProperty
		public int durationMillis() {
			return durationMillis;
		}

		@JsonProperty
		public List<Vcs> vcs() {
			return vcs;
		}
	}

	/**
	 * Wraps the detailed build info together with its uri.
	 */
	record BuildDetails(@JsonProperty DetailedBuildInfo buildInfo, @JsonProperty String uri) {

		@JsonProperty
		public DetailedBuildInfo buildInfo() {
			return buildInfo;
		}

		@JsonProperty
		public String uri() {
			return uri;
		}
	}

}
