/*
 * Wraps a Retrofit client for a JFrog cloud instance (or localhost) with bearer authentication,
 * and declares the Xray and Artifactory endpoints it calls: build listings and summaries,
 * violations, ignore rules, build details and rescans. The constructor checks and normalises the
 * base URI once and builds the single API proxy that getClient hands out. Static helpers turn an
 * external project key into the projectKey query value and a build repository name, and prefix
 * build names with that repository. IgnoreRuleRequest.forTsRequest and ViolationFilter.forBuild
 * rely on these helpers to build JSON request bodies, and the remaining records bind the JSON
 * responses.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** REST client for a small subset of Jfrog Xray and Artifactory endpoints. */
public class JfrogXrayClient {

	/**
	 * Project key treated as the default project: it is never sent as projectKey and gets no build
	 * repository.
	 */
	private static final String DEFAULT_PROJECT_KEY = "artifactory";
	/**
	 * Build repository of the default project; build names in it are used without a repository
	 * prefix.
	 */
	private static final String DEFAULT_BUILD_REPOSITORY = "artifactory-build-info";
	/**
	 * Created once in the constructor and shared by every caller of getClient.
	 */
	private final RJFrogRetrofitApi jfrogApi;

	/**
	 * Both arguments must be non-null, or Objects.requireNonNull throws a NullPointerException
	 * before any client is built.
	 */
	public JfrogXrayClient(String baseUri, String authToken) {
		Objects.requireNonNull(baseUri);
		Objects.requireNonNull(authToken);
		// A trailing "/xray" in the base URI is removed. Only jfrog.io (or localhost)
		// instances are accepted.
		baseUri = StringUtils.stripSuffix(baseUri, "/xray");
		CCSMAssert.isTrue(StringUtils.stripSuffix(baseUri, "/").endsWith(".jfrog.io") || baseUri.contains("://localhost"),
				"Client can only be used with jfrog.io (cloud instance)");
		// Endpoint paths below are relative, so each request is resolved against this base URI.
		jfrogApi = Retrofit.builder(baseUri).withBearerAuthentication(authToken)
				.build().create(RJFrogRetrofitApi.class);
	}

	/**
	 * Determines the correct project value to send beside the API requests, or {@code null} if the default project
	 * should be used
	 */
	public static @Nullable String determineXrayApiProjectKey(@Nullable String projectKey) {
		// A null result leaves the projectKey query parameter out, since Retrofit omits null
		// @Query values; "team-a" is returned unchanged.
		if (isDefaultProjectKey(projectKey)) {
			// don't send "artifactory" as project key
			return null;
		}
		return projectKey;
	}

	/**
	 * Returns for a project key the build repository name or {@code null} if the project key is the default project
	 * key.
	 */
	public static @Nullable String buildRepositoryForProjectKey(@Nullable String projectKey) {
		if (isDefaultProjectKey(projectKey)) {
			return null;
		}
		// For example, "team-a" yields "team-a-build-info"; null, empty or "artifactory" yield
		// null instead.
		return projectKey + "-build-info";
	}

	/**
	 * The default project is the special defined "artifactory" project.
	 */
	/* package */static boolean isDefaultProjectKey(@Nullable String projectKey) {
		// A missing or empty key counts as the default project, just like "artifactory".
		return StringUtils.isEmpty(projectKey) || DEFAULT_PROJECT_KEY.equals(projectKey);
	}

	@VisibleForTesting
	static boolean isDefaultBuildRepository(@Nullable String buildRepository) {
		// Both a missing repository and "artifactory-build-info" count as default, so neither
		// leads to a name prefix.
		return StringUtils.isEmpty(buildRepository) || buildRepository.equals(DEFAULT_BUILD_REPOSITORY);
	}

	/**
	 * For example, ("app", "team-a-build-info") gives "[team-a-build-info]/app", while ("app",
	 * null) gives "app".
	 */
	public static String prefixBuildNameWithRepository(String buildName, @Nullable String buildRepository) {
		if (isDefaultBuildRepository(buildRepository)) {
			return buildName;
		}
		return "[" + buildRepository + "]/" + buildName;
	}

	/**
	 * Returns the shared proxy; each method returns a Retrofit Call that the caller still has to
	 * execute.
	 */
	public RJFrogRetrofitApi getClient() {
		return jfrogApi;
	}

	/** Retrofit API for the used Jfrog endpoints. */
	public interface RJFrogRetrofitApi extends IRetrofitApi {

		/**
		 * The page size is fixed at 200 in the path, so callers page by passing the offset.
		 */
		@GET("xray/api/v1/builds?limit=200")
		Call<BuildsResponse> getXrayBuilds(@Query("offset") Integer offset,
										   @Query("projectKey") @Nullable String projectKey);

		/**
		 * Gets the summary for the given build.
		 */
		@GET("xray/api/v2/summary/build")
		Call<JFrogClasses.BuildSummary> getBuildSummary(@Query("build_name") String buildName, @Query("build_number") String buildNumber,
										   @Query("build_repo") String buildRepository, @Query("projectKey") @Nullable String projectKey);

		/**
		 * Pages hold 100 rows and are selected by offset; base64id=true is always sent along.
		 */
		@GET("xray/api/v1/builds/{buildName}/versions?base64id=true&num_of_rows=100")
		Call<BuildsVersionsResponse> getBuildVersions(@Path("buildName") String buildName, @Query("build_repository") String buildRepository, @Query("offset") int offset,
													  @Query("projectKey") @Nullable String projectKey);

		/**
		 * Get all information of all violations for the given build
		 */
		@POST("xray/ui/unified/userIssues/details?direction=desc&order_by=updated")
		Call<JFrogClasses.XrayListResponse<XrayViolation>> getAllViolations(@Body ViolationFilter violationBody,
															   @Query("page_num") int page1Based,
															   @Query("num_of_rows") int numberOfRows,
															   @Query("projectKey") @Nullable String projectKey);

		/**
		 * Fixes the page size at 1000 rows; page numbers start at 1.
		 */
		default Call<JFrogClasses.XrayListResponse<XrayViolation>> getAllViolations(
				ViolationFilter body, int page1Based, String projectKey) {
			return this.getAllViolations(body, page1Based, 1000, projectKey);
		}

		/**
		 * Lists the ignore rules, scoped to a project when projectKey is non-null.
		 */
		@GET("xray/api/v1/ignore_rules")
		Call<JFrogClasses.IgnoreRulesResponse> getIgnoreRules(@Query("projectKey") @Nullable String projectKey);

		/**
		 * Creates an ignore rule.
		 */
		@POST("xray/api/v1/ignore_rules")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> createIgnoreRule(@Body IgnoreRuleRequest body,
											@Query("projectKey") @Nullable String projectKey);

		/**
		 * Gets the build information.
		 */
		@GET("artifactory/api/build/{buildName}/{buildNumber}")
		Call<JFrogClasses.BuildDetails> getBuildDetails(@Path("buildName") String buildName,
										   @Path("buildNumber") String buildNumber,
										   @Query("project") String project);

		/**
		 * Deletes an ignore rule.
		 */
		@DELETE("xray/api/v1/ignore_rules/{ruleId}")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> deleteIgnoreRule(@Path("ruleId") String ruleId, @Query("projectKey") @Nullable String projectKey);

		/**
		 * Triggers a rescan of a build.
		 */
		@POST("xray/api/v2/ci/build")
		@Headers("Content-Type: application/json")
		Call<ResponseBody> triggerRescanOfBuild(@Body BuildRescanRequest body);

	}

	/**
	 * Request body for creating an ignore rule.
	 */
	public record IgnoreRuleRequest(@JsonProperty String notes,
									@JsonProperty IgnoreFilters ignore_filters) {

		/**
		 * Placeholder sent in place of an empty filter value.
		 */
		public static final String ANY_KEYWORD = "any";

		/**
		 * Builds an ignore rule from a Melnevo request. Empty or missing filters are widened to
		 * "any", so an empty request yields a rule that matches every vulnerability and watch.
		 */
		public static IgnoreRuleRequest forTsRequest(IgnoreViolationRequest tsRequest) {
			// A null issue list becomes empty here and then ["any"] through anyStringIfEmpty.
			List<String> issueIds = CollectionUtils.emptyListIfNull(tsRequest.xrayIssueId());

			// Null for the default project, so the build names below keep their plain form.
			String buildRepository = buildRepositoryForProjectKey(tsRequest.externalProjectKey());

			// Only the names get the repository prefix; each build version is passed on unchanged.
			List<NameWithVersion> builds = CollectionUtils.emptyListIfNull(tsRequest.build()).stream()
					.map(build -> new NameWithVersion(prefixBuildNameWithRepository(build.name(), buildRepository),
							build.version()))
					.toList();

			// Stays null for the default project, so the rule lists no projects.
			List<String> projectKeys = null;
			if (!isDefaultProjectKey(tsRequest.externalProjectKey())) {
				projectKeys = Collections.singletonList(tsRequest.externalProjectKey());
			}

			// The license filter is always empty, while vulnerabilities and watches become ["any"]
			// when empty; builds and components are kept entry by entry, with only blank names or
			// versions replaced by "any".
			return new IgnoreRuleRequest(tsRequest.notes(),
					new IgnoreFilters(anyStringIfEmpty(issueIds),
							Collections.emptyList(), // no license filter
							anyVersionIfEmpty(builds), anyVersionIfEmpty(tsRequest.components()),
							anyStringIfEmpty(CollectionUtils.emptyListIfNull(tsRequest.xrayWatchName())),
							projectKeys
					)
			);
		}

		/**
		 * Maps each entry separately: ("", "1.0") becomes ("any", "1.0"), and an empty list stays
		 * empty.
		 */
		private static List<NameWithVersion> anyVersionIfEmpty(List<NameWithVersion> namedEntries) {
			return namedEntries.stream().map(namedEntry -> {
				String name = namedEntry.name().isEmpty() ? ANY_KEYWORD : namedEntry.name();
				String version = namedEntry.version().isEmpty() ? ANY_KEYWORD : namedEntry.version();
				return new NameWithVersion(name, version);
			}).toList();
		}

		/**
		 * Returns ["any"] for an empty list and the same list otherwise, so ["CVE-1"] passes
		 * through as is.
		 */
		private static List<String> anyStringIfEmpty(List<String> entries) {
			if (entries.isEmpty()) {
				return List.of(ANY_KEYWORD);
			}
			return entries;
		}

		@JsonProperty
		public String notes() {
			return notes;
		}

		@JsonProperty
		public IgnoreFilters ignore_filters() {
			return ignore_filters;
		}

		/**
		 * The filters of an ignore rule.
		 */
		public record IgnoreFilters(@JsonProperty List<String> vulnerabilities,
									@JsonProperty List<String> licenses,
									@JsonProperty List<NameWithVersion> builds,
									@JsonProperty List<NameWithVersion> components,
									@JsonProperty @Nullable List<String> watches,
									@JsonProperty("projects") @Nullable List<String> projectKeys) implements
				Serializable {

			@JsonProperty
			public List<String> vulnerabilities() {
				return vulnerabilities;
			}

			@JsonProperty
			public List<String> licenses() {
				return licenses;
			}

			@JsonProperty
			public List<NameWithVersion> builds() {
				return builds;
			}

			@JsonProperty
			public List<NameWithVersion> components() {
				return components;
			}

			@JsonProperty
			public @Nullable
			List<String> watches() {
				return watches;
			}

			/**
			 * Serialised under the JSON key "projects", not "projectKeys".
			 */
			@JsonProperty("projects")
			public @Nullable
			List<String> projectKeys() {
				return projectKeys;
			}
		}

	}

	/**
	 * Response from jFrog for {@link RJFrogRetrofitApi#getXrayBuilds}
	 */
	public record BuildsResponse(@JsonProperty @Nullable List<JFrogClasses.XrayBuildInfo> data,
								 @JsonProperty int offset) {


		@JsonProperty
		public @Nullable List<JFrogClasses.XrayBuildInfo> data() {
			return data;
		}

		/**
		 * Offset as reported in the builds response.
		 */
		@JsonProperty
		public int offset() {
			return offset;
		}

	}

	/**
	 * Response from jFrog for {@link RJFrogRetrofitApi#getBuildVersions}
	 */
	public record BuildsVersionsResponse(@JsonProperty @Nullable List<JFrogClasses.XrayBuildVersion> data,
										 @JsonProperty int offset) {


		@JsonProperty
		public @Nullable List<JFrogClasses.XrayBuildVersion> data() {
			return data;
		}

		/**
		 * Offset as reported in the build versions response.
		 */
		@JsonProperty
		public int offset() {
			return offset;
		}

	}

	/**
	 * Binds one row of the getAllViolations response; component names match the snake_case JSON
	 * keys, so renaming one changes which field it binds.
	 */
	public record XrayViolation(@JsonProperty String user_issue_id,
								@JsonProperty String comp_id,
								@JsonProperty String component_package_type,
								@JsonProperty String comp_name,
								@JsonProperty String comp_version,
								@JsonProperty String type,
								@JsonProperty List<ViolationTarget> targets,
								@JsonProperty String issue_id,
								@JsonProperty List<String> paths,
								@JsonProperty String watcher_id,
								@JsonProperty String watcher_name,
								@JsonProperty List<MatchedPolicy> matched_policies,
								@JsonProperty String summary,
								@JsonProperty String severity,
								@JsonProperty String updated,
								@JsonProperty Permissions permissions,
								@JsonProperty boolean is_source_root,
								@JsonProperty boolean is_high_profile,
								@JsonProperty String title,
								@JsonProperty ApplicabilityDetail applicability_detail,
								@JsonProperty boolean is_exposures_issue,
								@JsonProperty boolean is_package_issue,
								@JsonProperty List<XrayComponent> sources,
								@JsonProperty boolean sources_were_purged) {


		@JsonProperty
		public String user_issue_id() {
			return user_issue_id;
		}

		@JsonProperty
		public String comp_id() {
			return comp_id;
		}

		@JsonProperty
		public String component_package_type() {
			return component_package_type;
		}

		@JsonProperty
		public String comp_name() {
			return comp_name;
		}

		@JsonProperty
		public String comp_version() {
			return comp_version;
		}

		@JsonProperty
		public String type() {
			return type;
		}

		@JsonProperty
		public List<ViolationTarget> targets() {
			return targets;
		}

		@JsonProperty
		public String issue_id() {
			return issue_id;
		}

		@JsonProperty
		public List<String> paths() {
			return paths;
		}

		@JsonProperty
		public String watcher_id() {
			return watcher_id;
		}

		@JsonProperty
		public String watcher_name() {
			return watcher_name;
		}

		@JsonProperty
		public List<MatchedPolicy> matched_policies() {
			return matched_policies;
		}

		@JsonProperty
		public String summary() {
			return summary;
		}

		@JsonProperty
		public String severity() {
			return severity;
		}

		@JsonProperty
		public String updated() {
			return updated;
		}

		@JsonProperty
		public Permissions permissions() {
			return permissions;
		}

		@JsonProperty
		public boolean is_source_root() {
			return is_source_root;
		}

		@JsonProperty
		public boolean is_high_profile() {
			return is_high_profile;
		}

		@JsonProperty
		public String title() {
			return title;
		}

		@JsonProperty
		public ApplicabilityDetail applicability_detail() {
			return applicability_detail;
		}

		@JsonProperty
		public boolean is_exposures_issue() {
			return is_exposures_issue;
		}

		@JsonProperty
		public boolean is_package_issue() {
			return is_package_issue;
		}

		@JsonProperty
		public List<XrayComponent> sources() {
			return sources;
		}

		@JsonProperty
		public boolean sources_were_purged() {
			return sources_were_purged;
		}

		/**
		 * filters and permissions stay untyped (Object and Map), so any JSON shape the server
		 * sends in them still binds.
		 */
		public record ViolationTarget(@JsonProperty String type,
									  @JsonProperty String name,
									  @JsonProperty String bin_mgr_id,
									  @JsonProperty Object filters,
									  @JsonProperty String repo_type,
									  @JsonProperty Map<String, Object> permissions) {

			@JsonProperty
			public String type() {
				return type;
			}

			@JsonProperty
			public String name() {
				return name;
			}

			@JsonProperty
			public String bin_mgr_id() {
				return bin_mgr_id;
			}

			@JsonProperty
			public Object filters() {
				return filters;
			}

			@JsonProperty
			public String repo_type() {
				return repo_type;
			}

			@JsonProperty
			public Map<String, Object> permissions() {
				return permissions;
			}
		}

		/**
		 * blocking_mask is kept as the raw integer received.
		 */
		public record MatchedPolicy(@JsonProperty String policy,
									@JsonProperty String rule,
									@JsonProperty boolean is_blocking,
									@JsonProperty int blocking_mask,
									@JsonProperty boolean is_skip_not_applicable) {


			@JsonProperty
			public String policy() {
				return policy;
			}

			@JsonProperty
			public String rule() {
				return rule;
			}

			@JsonProperty
			public boolean is_blocking() {
				return is_blocking;
			}

			@JsonProperty
			public int blocking_mask() {
				return blocking_mask;
			}

			@JsonProperty
			public boolean is_skip_not_applicable() {
				return is_skip_not_applicable;
			}

		}

		/**
		 * Holds only the manageable flag of a violation.
		 */
		public record Permissions(@JsonProperty boolean manageable) {


			@JsonProperty
			public boolean manageable() {
				return manageable;
			}

		}

		/**
		 * Binds the applicability data of a violation as plain strings.
		 */
		public record ApplicabilityDetail(@JsonProperty String component_id,
										  @JsonProperty String source_comp_id,
										  @JsonProperty String vulnerability_id,
										  @JsonProperty String result) {


			@JsonProperty
			public String component_id() {
				return component_id;
			}

			@JsonProperty
			public String source_comp_id() {
				return source_comp_id;
			}

			@JsonProperty
			public String vulnerability_id() {
				return vulnerability_id;
			}

			@JsonProperty
			public String result() {
				return result;
			}

		}

		/**
		 * Binds an entry of the violation's sources list, including its is_ignored flag.
		 */
		public record XrayComponent(@JsonProperty String source,
									@JsonProperty String source_version,
									@JsonProperty String source_id,
									@JsonProperty boolean is_ignored) {


			@JsonProperty
			public String source() {
				return source;
			}

			@JsonProperty
			public String source_version() {
				return source_version;
			}

			@JsonProperty
			public String source_id() {
				return source_id;
			}

			@JsonProperty
			public boolean is_ignored() {
				return is_ignored;
			}
		}

	}

	/**
	 * Request body of getAllViolations that picks the violations of one package version.
	 */
	public record ViolationFilter(@JsonProperty("package_id") String packageId,
								  @JsonProperty String version) {
		public static ViolationFilter forBuild(String buildName, String buildVersion, @Nullable String buildRepositoryForXrayProject) {
			return new ViolationFilter("build://" + prefixBuildNameWithRepository(buildName, buildRepositoryForXrayProject), buildVersion);
		}

		/**
		 * Written as "package_id" in the JSON body.
		 */
		@JsonProperty("package_id")
		public String packageId() {
			return packageId;
		}

		@JsonProperty
		public String version() {
			return version;
		}
	}

	/**
	 * Request body for triggering a rescan of a build.
	 */
	public record BuildRescanRequest(
			@JsonProperty("build_name") String buildName,
			@JsonProperty("build_number") String buildVersion,
			@JsonProperty @Nullable String project,
			@JsonProperty boolean rescan) {

		@JsonProperty("build_name")
		public String buildName() {
			return buildName;
		}

		/**
		 * The build version is written under the JSON key "build_number".
		 */
		@JsonProperty("build_number")
		public String buildVersion() {
			return buildVersion;
		}

		/**
		 * Nullable project that goes into the rescan body rather than a query parameter.
		 */
		@JsonProperty
		public @Nullable String project() {
			return project;
		}

		/**
		 * Flag sent as "rescan" in the rescan request body.
		 */
		@JsonProperty
		public boolean rescan() {
			return rescan;
		}
	}
}
