/*
 * Wraps a Retrofit proxy for the JFrog Xray and Artifactory REST endpoints and defines the records
 * that their JSON bodies bind to. The constructor normalises and checks the base URL, then creates
 * the proxy once; callers get it through getClient and call the interface methods directly.
 * determineXrayApiProjectKey turns the default Artifactory project into the empty key that the
 * Xray calls take. IgnoreRuleRequest.forTsRequest converts an IgnoreViolationRequest into an
 * ignore rule body, filling each unset filter with the keyword "any".
 */
package com.melnevo.index.repository.sca.jfrog;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * A REST client for JFrog Xray.
 */
public class JfrogXrayClient {

	/**
	 * The only state the client holds: the proxy created in the constructor, which every getClient
	 * call returns.
	 */
	private final RJFrogRetrofitApi jfrogApi;

	/**
	 * Endpoint paths start either with xray/ or with artifactory/, which is why the constructor
	 * cuts the base URL back to the instance root. Page size is fixed in the path for builds (200)
	 * and build versions (100), and per call for violations.
	 */
	public interface RJFrogRetrofitApi extends IRetrofitApi {
		// builds

		/** Returns all available builds grouped by build name. */
		@GET("xray/api/v1/builds?limit=200")
		Call<BuildsResponse> getXrayBuilds(@Query("offset") Integer lastOffset,
				@Query("projectKey") String projectKey);

		/** Returns the summary of a specific build version. */
		@GET("xray/api/v2/summary/build")
		Call<JFrogClasses.BuildSummary> getBuildSummary(@Query("build_name") String buildName,
				@Query("build_number") String buildNumber, @Query("build_repo") String buildRepo,
				@Query("projectKey") String projectKey);

		// versions

		/** Returns the versions of the given build, starting at the given offset. */
		@GET("xray/api/v1/builds/{buildName}/versions?base64id=true&num_of_rows=100")
		Call<BuildsVersionsResponse> getBuildVersions(@Path("buildName") String buildName,
				@Query("build_repository") String buildRepository, @Query("offset") int currentOffset,
				@Query("projectKey") String projectKey);

		// package components

		/** Returns one page of the violations matching the given filter. */
		@POST("xray/ui/unified/userIssues/details?direction=desc&order_by=updated")
		Call<JFrogClasses.XrayListResponse<XrayViolation>> getAllViolations(@Body ViolationFilter filterSpecification,
													  @Query("page_num") int page, @Query("num_of_rows") int rowsPerPage, @Query("projectKey") String projectKey);

		/**
		 * Convenience overload that asks for 1,000 rows per page. The caller still chooses the
		 * page number.
		 */
		default Call<JFrogClasses.XrayListResponse<XrayViolation>> getAllViolations(ViolationFilter filterSpecification, int page,
													  String projectKey) {
			return getAllViolations(filterSpecification, page, 1_000, projectKey);
		}

		// ignoreRules
		@GET("xray/api/v1/ignore_rules")
		Call<JFrogClasses.IgnoreRulesResponse> getIgnoreRules(@Query("projectKey") @Nullable String projectKey);

		/**
		 * Create and delete return the raw ResponseBody, so callers receive the reply unparsed.
		 */
		@POST("xray/api/v1/ignore_rules")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> createIgnoreRule(@Body IgnoreRuleRequest ignoreRule);

		@DELETE("xray/api/v1/ignore_rules/{ruleId}")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> deleteIgnoreRule(@Path("ruleId") String ruleId);

		// build
		@GET("artifactory/api/build/{buildName}/{buildNumber}")
		Call<JFrogClasses.BuildDetails> getBuildDetails(@Path("buildName") String buildName,
				@Path("buildNumber") String buildVersion, @Query("project") String projectKey);

		// trigger build rescan
		@POST("xray/api/v2/ci/build")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> triggerRescanOfBuild(@Body BuildRescanRequest request);
	}

	/**
	 * Creates a JFrogClient for the given baseUrl and token.
	 */
	public JfrogXrayClient(String baseUrl, String token) {
		// Both arguments are checked for null before any string handling, so a missing URL or
		// token fails here rather than inside stripSuffix or the builder.
		Objects.requireNonNull(baseUrl);
		Objects.requireNonNull(token);

		baseUrl = StringUtils.stripSuffix(baseUrl, "/xray");
		CCSMAssert.isTrue(StringUtils.stripSuffix(baseUrl, "/").endsWith(".jfrog.io") || baseUrl.contains("://localhost"),
				"Client can only be used with jfrog.io (cloud instance)");

		Retrofit jfrogRetrofit = Retrofit.builder(baseUrl)
				.withBearerAuthentication(token)
				.build();
		jfrogApi = jfrogRetrofit.create(RJFrogRetrofitApi.class);
	}

	/** JFrog's Xray REST API does not support a "default" project. It is indicated by the empty String. */
	public static String determineXrayApiProjectKey(@Nullable String artifactoryProjectKey) {
		// A null key and the literal "artifactory" both become "". Any other key, for example
		// "proj1", is returned unchanged.
		if (artifactoryProjectKey == null || artifactoryProjectKey.equals("artifactory")) {
			return "";
		}
		return artifactoryProjectKey;
	}

	/**
	 * Returns the proxy created in the constructor and does no I/O itself.
	 */
	public RJFrogRetrofitApi getClient() throws IOException {
		return jfrogApi;
	}

	/**
	 * data is nullable, so callers must handle a response without a build list. offset comes back
	 * alongside the page.
	 */
	public record BuildsResponse(@Nullable List<JFrogClasses.XrayBuildInfo> data, int offset) {

	}

	public record BuildsVersionsResponse(@Nullable List<JFrogClasses.XrayBuildVersion> data, int offset) {

	}

	/**
	 * Body of the violations request. References a build with a specific version, for which the violations are
	 * fetched.
	 */
	public record ViolationFilter(@JsonProperty("package_id") String packageId, String version) {

		public static ViolationFilter forBuild(String buildName, String buildVersion,
				@Nullable String buildRepositoryForXrayProject) {
			String buildPrefix = "build://";
			if (StringUtils.isEmpty(buildRepositoryForXrayProject) || buildRepositoryForXrayProject.equals(
					"artifactory-build-info")) {
				return new ViolationFilter(buildPrefix + buildName, buildVersion);
			}
			return new ViolationFilter(buildPrefix + "[" + buildRepositoryForXrayProject + "]/" + buildName,
					buildVersion);
		}
	}

	/**
	 * A violation as listed by the JFrog Xray API.
	 */
	public record XrayViolation(
			String user_issue_id,
			String comp_id,
			String component_package_type,
			String comp_name,
			String comp_version,
			String type,
			List<ViolationTarget> targets,
			String issue_id,
			List<String> paths,
			String watcher_id,
			String watcher_name,
			List<MatchedPolicy> matched_policies,
			String summary,
			String severity,
			String updated,
			Permissions permissions,
			boolean is_source_root,
			boolean is_high_profile,
			String title,
			ApplicabilityDetail applicability_detail,
			boolean is_exposures_issue,
			boolean is_package_issue,
			List<XrayComponent> sources, // top-level components
			boolean sources_were_purged
	) {

		/**
		 * filters and permissions are left as Object and as a map, so their inner structure is not
		 * typed here.
		 */
		public record ViolationTarget(
				String type,
				String name,
				String bin_mgr_id,
				Object filters,
				String repo_type,
				Map<String, Object> permissions) {

		}

		public record MatchedPolicy(
				String policy,
				String rule,
				boolean is_blocking,
				int blocking_mask,
				boolean is_skip_not_applicable) {

		}

		public record Permissions(boolean manageable) {

		}

		/**
		 * result holds a status string such as "NOT_APPLICABLE", as the inline note shows.
		 */
		public record ApplicabilityDetail(
				String component_id,
				String source_comp_id,
				String vulnerability_id,
				String result // e.g. "NOT_APPLICABLE"
		) {

		}

		/** Represents a component on which the violating component depends. */
		public record XrayComponent(String source, String source_version, String source_id, boolean is_ignored) {

		}
	}

	/**
	 * The Java names differ from the JSON keys. For example, buildVersion is sent as
	 * "build_number".
	 */
	public record BuildRescanRequest(
			@JsonProperty("build_name") String buildName,
			@JsonProperty("build_number") String buildVersion,
			@JsonProperty("project") @Nullable String project,
			@JsonProperty("rescan") boolean rescan
	) {}

	/**
	 * Represents the request payload for ignoring a violation in JFrog Xray.
	 * This class is used to construct the JSON payload for creating ignore rules in JFrog Xray.
	 * <p>
	 * See {@link IgnoreViolationRequest} for practical usage of this class.
	 **/
	public record IgnoreRuleRequest(
			@JsonProperty("notes")
			String notes,
			@JsonProperty("ignore_filters")
			IgnoreFilters ignore_filters
	) {

		/**
		 * Stands in for every filter field that the incoming request leaves empty.
		 */
		private static final String ANY_KEYWORD = "any";

		/**
		 * Every list input is first run through emptyListIfNull, so null inputs behave like empty
		 * ones. licenses is always sent as an empty list.
		 */
		public static IgnoreRuleRequest forTsRequest(IgnoreViolationRequest tsRequest) {
			// An empty list of issue ids becomes ["any"] through anyStringIfEmpty below.
			List<String> issueIds = CollectionUtils.emptyListIfNull(tsRequest.xrayIssueId());
			List<NameWithVersion> builds =
					CollectionUtils.emptyListIfNull(tsRequest.build()).stream().map(build -> new NameWithVersion(build.name(), build.version())).toList();
			// The default project maps to "" and then to null, so it never reaches the projects
			// filter as an empty string.
			var projectKeyOrNull = StringUtils.nullIfEmpty(determineXrayApiProjectKey(tsRequest.externalProjectKey()));

			return new IgnoreRuleRequest(
					tsRequest.notes(),
					new IgnoreFilters(
							anyStringIfEmpty(issueIds),
							Collections.emptyList(),
							anyVersionIfEmpty(builds),
							anyVersionIfEmpty(tsRequest.components()),
							anyStringIfEmpty(CollectionUtils.emptyListIfNull(tsRequest.xrayWatchName())),
							CollectionUtils.emptyListIfNull(projectKeyOrNull)
					)
			);
		}

		/**
		 * Works entry by entry: an empty name or an empty version becomes "any" on its own, so
		 * ("lib", "") turns into ("lib", "any"). An empty list stays empty, unlike in
		 * anyStringIfEmpty.
		 */
		private static List<NameWithVersion> anyVersionIfEmpty(List<NameWithVersion> namedEntries) {
			return namedEntries.stream()
					.map(namedEntry -> {
						String name = namedEntry.name().isEmpty() ? ANY_KEYWORD : namedEntry.name();
						String version = namedEntry.version().isEmpty() ? ANY_KEYWORD : namedEntry.version();
						return new NameWithVersion(name, version);
					})
					.toList();
		}

		/**
		 * An empty list is replaced by the one-entry list ["any"]. A non-empty list is returned as
		 * the same instance.
		 */
		private static List<String> anyStringIfEmpty(List<String> entries) {
			if (entries.isEmpty()) {
				return List.of(ANY_KEYWORD);
			}
			return entries;
		}


		@JsonProperty("notes")
		public String notes() {
			return notes;
		}

		@JsonProperty("ignore_filters")
		public IgnoreFilters ignore_filters() {
			return ignore_filters;
		}

		/**
		 * Only watches and projectKeys are nullable, and both are written under the keys named on
		 * them, "watches" and "projects".
		 */
		public record IgnoreFilters(
				@JsonProperty("vulnerabilities")
				List<String> vulnerabilities,
				@JsonProperty("licenses")
				List<String> licenses,
				@JsonProperty("builds")
				List<NameWithVersion> builds,
				@JsonProperty("components")
				List<NameWithVersion> components,
				@JsonProperty("watches")
				@Nullable List<String> watches,
				@JsonProperty("projects")
				@Nullable List<String> projectKeys
		) implements Serializable {
			@JsonProperty("vulnerabilities")
			public List<String> vulnerabilities() {
				return vulnerabilities;
			}

			@JsonProperty("licenses")
			public List<String> licenses() {
				return licenses;
			}

			@JsonProperty("builds")
			public List<NameWithVersion> builds() {
				return builds;
			}

			@JsonProperty("components")
			public List<NameWithVersion> components() {
				return components;
			}

			@JsonProperty("watches")
			public @Nullable List<String> watches() {
				return watches;
			}

			@JsonProperty("projects")
			public @Nullable List<String> projectKeys() {
				return projectKeys;
			}
		}
	}
}
