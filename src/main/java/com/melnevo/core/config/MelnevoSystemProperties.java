package com.melnevo.core.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains the names of system properties which are used to configure the Melnevo server.
 */
public class MelnevoSystemProperties {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Never instantiated; only the static constants and helpers are used.
	 */
	private MelnevoSystemProperties() {
		// Utility class, no object is needed
	}

	/**
	 * Contains all necessary data to configure the hubspot chat-widget. This integer is the chat-portal, can be
	 * found on hubspot.
	 */
	public static final SystemPropertyOptional<Integer> HUBSPOT_CHAT_PORTAL_ID =
			SystemProperty.ofInteger("com.melnevo.chat-support.portal-id").asOptional();

	/**
	 * Charset used by the import thread when the 'Enable Import' button in the web gui is clicked. Can be set when
	 * language flags in the zip import files do not match and the zip contains files in a different charset than UTF-8
	 * that is the default for Java.
	 */
	public static final SystemPropertyOptional<Boolean> BACKUP_IMPORT_USE_SYSTEM_CHARSET =
			SystemProperty.ofBoolean("com.melnevo.backup.import.use-system-charset").asOptional();

	/**
	 * Option to set the batch size for fetching the source code of the workitems in a pagination request
	 */
	public static final SystemProperty<Integer> POLARION_WORKITEM_PAGINATION_SIZE =
			SystemProperty.ofInteger("com.melnevo.polarion.workitem_pagination_size")
					.withDefault(100);

	/**
	 * The time after which a session becomes invalid if the user does not interact.
	 */
	public static final SystemProperty<Integer> SESSION_IDLE_TIMEOUT_DURATION =
			SystemProperty.ofInteger("com.melnevo.session-idle-timeout").withDefault(90);

	/**
	 * The time after which a session becomes invalid, regardless of how many requests have been sent in the meantime.
	 */
	public static final SystemProperty<Integer> SESSION_MAX_DURATION =
			SystemProperty.ofInteger("com.melnevo.session-timeout").withDefault(8);

	/**
	 * The time intervall after which the session expiration date will be updated in the database, in minutes.
	 */
	public static final SystemProperty<Integer> SESSION_EXPIRATION_UPDATE_TIME =
			SystemProperty.ofInteger("com.melnevo.session-expiration-update-time").withDefault(60);

	/**
	 * If set to true, all authentication checks on REST endpoints are disabled, allowing unauthenticated access.
	 */
	public static final SystemProperty<Boolean> AUTHENTICATION_DISABLED =
			SystemProperty.ofBoolean("com.melnevo.dev.disable-authentication");

	/**
	 * Allows to specify custom regions in a comma separated list. Those then can be used in all places where
	 * regions are needed instead of the internally supported regions. This allows using new/unreleased regions
	 * and is meant to be used in development / air gapped environments. Format: code=id,code2=id2
	 */
	public static final SystemProperty<String> CUSTOM_AWS_REGIONS =
			SystemProperty.ofString("com.melnevo.aws.custom_regions");

	/**
	 * The AWS region/Availability zone for the current server instance. May be used to select the S3 bucket region.
	 * If not set, the application will determine the region on its own.
	 */
	public static final SystemPropertyOptional<String> AWS_REGION =
			SystemProperty.ofString("com.melnevo.aws.region").asOptional();

	/**
	 * The timeout for API requests to S3 storage backends. Shared between the S3StorageBackend and AWS intern caches.
	 */
	public static final SystemPropertyOptional<Integer> S3_REQUEST_TIMEOUT_SECONDS =
			SystemProperty.ofInteger("com.melnevo.aws.s3.request_timeout").asOptional();

	/**
	 * the S3 thread pool size shared across all S3 backend instances
	 */
	public static final SystemPropertyOptional<Integer> S3_THREAD_POOL_SIZE =
			SystemProperty.ofInteger("com.melnevo.aws.s3.thread_pool_size").asOptional();

	/**
	 * Internal system property to prevent potentially infinite blocking when trying to retrieve metadata or changes
	 * from S3 storage backends.
	 */
	public static final SystemProperty<Integer> S3_CHANGE_RETRIEVER_MAXIMUM_BLOCK_TIME_MINUTES =
			SystemProperty.ofInteger("com.melnevo.aws.s3.max_block_time_minutes").withDefault(240);

	/**
	 * Systemproperty for disabling the cleanup of GitHub check runs.
	 */
	public static final SystemProperty<Boolean> FORCE_DISABLE_GITHUB_CHECK_RUN_CLEANUP =
			SystemProperty.ofBoolean("com.melnevo.github.disable-check-run-cleanup");

	/**
	 * By default, the history of deleted branches is kept until all corresponding commits are removed from the history
	 * even if they are also reachable from a different branch. This is to allow new branches with the same name to be
	 * correctly mapped to their history although they start at the same commit. Explicitly setting this system property
	 * to false will make the branch resurrection tool definitively delete the branch state associated with the
	 * resurrected branch.
	 */
	public static final SystemProperty<Boolean> GIT_KEEP_RESURRECTED_BRANCH_HISTORY =
			SystemProperty.ofBoolean("com.melnevo.git.keep_resurrected_branch_history").withDefault(true);

	/** Allows to exclude a comma separated list of source branches from being considered as merge requests. */
	public static final SystemPropertyOptional<List<String>> EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES =
			SystemProperty.of("com.melnevo.mergerequest.excluded_source_branches",
							value -> StringUtils.splitToList(value, ","), null)
					.asOptional();

	/**
	 * The system property used to define the pattern that will extract the branch name from the given message of a git
	 * commit.
	 */
	public static final SystemProperty<Pattern> GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_PATTERN =
			SystemProperty.ofPattern("com.melnevo.git.message-parser.branch-transformation.pattern");

	/**
	 * The system property used to define the replacement used as suffix for the duplicated mapping to the associated
	 * git commit of which its commit message contained a branch name.
	 */
	public static final SystemProperty<String> GIT_MESSAGE_PARSER_BRANCH_TRANSFORMATION_REPLACEMENT =
			SystemProperty.ofString("com.melnevo.git.message-parser.branch-transformation.replacement");

	/**
	 * The maximum number of threads used to parallelize triggers that are fired from a single trigger.
	 */
	public static final SystemProperty<Integer> MAX_TRIGGER_PARALLEL_THREADS =
			SystemProperty.ofInteger("com.melnevo.supporting-workers.max").withDefault(4);

	/**
	 * Pattern selecting where the parallelization of triggers is disabled.
	 */
	public static final SystemPropertyOptional<Pattern> DISABLED_TRIGGER_PARALLELIZATION =
			SystemProperty.ofPattern("com.melnevo.supporting-workers.disabled-for").asOptional();

	/**
	 * Forces the application to create the default admin user, even if other system properties prevent this from
	 * happening automatically (like automatic worker registration).
	 */
	public static final SystemProperty<Boolean> FORCE_ADMIN_CREATION =
			SystemProperty.ofBoolean("com.melnevo.force-create-admin");

	/**
	 * Disables the creation of the default admin user.
	 */
	public static final SystemProperty<Boolean> PREVENT_ADMIN_CREATION =
			SystemProperty.ofBoolean("com.melnevo.dev.prevent-create-admin");

	/**
	 * Timeout used by the PHP worker when executing composer commands
	 */
	public static final SystemProperty<Duration> COMPOSER_TIMEOUT =
			SystemProperty.of("com.melnevo.php.composer.timeout", Duration::parse, Duration.ZERO);

	/**
	 * Timeout used by the PHP worker when executing the phpstan executable
	 */
	public static final SystemProperty<Duration> PHPSTAN_TIMEOUT =
			SystemProperty.of("com.melnevo.php.phpstan.timeout", Duration::parse, Duration.ZERO);

	/**
	 * Regex that will be searched in the text of a matched link. The text must contain a
	 * capture group `id`, which will be used as the identifier for the corresponding host requirement.
	 * For example a pattern could be '\[(?<id>REQ-\d+)]' to map any instance where REQ-XXXXX
	 * (with XXXXX being any number) is present in the link text. This system property is only used
	 * if the Host-based requirements provider is enabled for this server.
	 */
	public static final SystemPropertyOptional<String> REQUIREMENTS_CSV_ID_PATTERN =
			SystemProperty.ofString("com.melnevo.requirements-csv.pattern").asOptional();

	/**
	 * Timeout used when executing the swiftlint executable.
	 */
	public static final SystemProperty<Duration> SWIFTLINT_TIMEOUT =
			SystemProperty.of("com.melnevo.swiftlint.timeout", Duration::parse, Duration.ofMinutes(10));

	/**
	 * The maximum number of paths in a single request to the TFS REST API.
	 */
	public static final SystemProperty<Integer> TFS_MAXIMUM_NUMBER_OF_PATHS_IN_SINGLE_REQUEST =
			SystemProperty.ofInteger("com.melnevo.tfs.max-number-of-paths-in-single-request").withDefault(7000);

	/**
	 * Enables overwriting the default path where Melnevo looks for the semgrep executable in WSL if the executable
	 * should be executed in WSL.
	 */
	public static final SystemProperty<String> SEMGREP_WSL_EXECUTABLE_INSTALL_PATH =
			SystemProperty.ofString("com.melnevo.semgrep.wsl.executable.path")
					.withDefault("/home/melnevo/.local/bin/semgrep");

	/**
	 * Semicolon separated list of pull requests for which no source upload partitions should be considered.
	 * For example: 1000;888
	 */
	public static final SystemPropertyOptional<String> IGNORED_PULL_REQUESTS =
			SystemProperty.ofString("com.melnevo.ignored-pull-requests").asOptional();

	/**
	 * Absolute path to a helm executable. This will be used instead of the system-path.
	 */
	public static final SystemProperty<String> HELM_EXE_PATH =
			SystemProperty.ofString("com.melnevo.worker.helm-executable").withDefault("helm");

	/**
	 * Absolute path to a kustomize executable. This will be used instead of the system-path.
	 */
	public static final SystemProperty<String> KUSTOMIZE_EXE_PATH =
			SystemProperty.ofString("com.melnevo.worker.kustomize-executable").withDefault("kustomize");

	/**
	 * Allows to override the configured URI of a filesystem-based external storage with a different one. All further
	 * sub-directories of the original storage will still be used and there is no way to exclude specific subdirs.
	 */
	public static final SystemPropertyOptional<String> OVERWRITE_EXTERNAL_STORAGE_URI =
			SystemProperty.ofString("com.melnevo.external-storage.overwrite.uri").asOptional();

	/**
	 * Pattern of project IDs or shallow paths for which the approximate matching strategy of findings tracking should
	 * not be used. Only use this as a temporary fix for performance problems, since disabling the approximate matching
	 * strategy makes the tracking of findings faulty.
	 */
	public static final SystemPropertyOptional<Pattern> DISABLED_FINDINGS_TRACKING_APPROXIMATE_MATCHING_STRATEGY =
			SystemProperty.ofPattern("com.melnevo.findings-tracking-matching.disabled-for").asOptional();

	/**
	 * The batch size in which findings are tracked and persisted.
	 * We advise to only use this as a temporary fix for performance or memory consumption problems.
	 * Leaving this setting out should still suffice for default cases.
	 */
	public static final SystemProperty<Integer> FINDING_TRACKING_BATCH_SIZE =
			SystemProperty.ofInteger("com.melnevo.findings-tracking.batch-size").withDefault(2000);

	/**
	 * Core thread count for the Prometheus worker pool. Any value that can't be read falls back to
	 * 1.
	 */
	public static final SystemProperty<Integer> PROMETHEUS_PARALLELISM_CORE_POOL_SIZE =
			SystemProperty.ofInteger("com.melnevo.service.prometheus.core-pool-size").withDefault(1);

	/**
	 * Upper bound for the Prometheus worker pool. Any value that can't be read falls back to 10.
	 */
	public static final SystemProperty<Integer> PROMETHEUS_PARALLELISM_MAXIMUM_POOL_SIZE =
			SystemProperty.ofInteger("com.melnevo.service.prometheus.maximum-pool-size").withDefault(10);

	/**
	 * Allows to enable or disable the deletion of partitions without uploads for external storage backends.
	 * The property allows to configure this per project.
	 */
	public static final SystemProperty<Map<PublicProjectId, Boolean>> ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE_BY_PROJECT =
			SystemProperty.of("com.melnevo.enable-delete-partitions-storage-backend-by-project",
					MelnevoSystemProperties::parseDeletePartitionsPerProjectSetting, Collections.emptyMap());

	/**
	 * Allows setting a batch size for files to analyze with abaplint. If not set the batch size is dynamically calculated
	 * based on the number of files and available memory.
	 */
	public static final SystemPropertyOptional<Integer> ABAPLINT_FILE_BATCH_SIZE =
			SystemProperty.ofInteger("com.melnevo.abaplint-file-batch-size").asOptional();

	/**
	 * Allows setting a value whether node_max_old_space_size should be set or not.
	 * 	empty: Sets the size automatically based on available memory.
	 * 	0: It will never set node_max_old_space_size.
	 * 	> 0: Explicitly sets the node_max_old_space_size to the provided value.
	 */
	public static final SystemPropertyOptional<Integer> ABAPLINT_NODE_MAX_OLD_SPACE_SIZE =
			SystemProperty.ofInteger("com.melnevo.abaplint-node-max-old-space-size").asOptional();

	/**
	 * Disables the validation of SSL certificates for all outgoing connections (for test systems with self-signed
	 * certificates only).
	 */
	public static final SystemProperty<Boolean> DISABLE_SSL_CERTIFICATE_VALIDATION =
			SystemProperty.ofBoolean("com.melnevo.disable-ssl-certificate-validation");

	/**
	 * Location (directory, file or backup target URI) of a storage snapshot that is restored into the database
	 * before the server starts. Unset means no snapshot is restored.
	 */
	public static final SystemPropertyOptional<String> STORAGE_SNAPSHOT_LOAD_LOCATION =
			SystemProperty.ofString("com.melnevo.storage-snapshot.load-location").asOptional();

	/** Whether the AI merge request review verifies the findings of the review agents in a second pass. */
	public static final SystemProperty<Boolean> AI_REVIEW_VERIFY_FINDINGS =
			SystemProperty.ofBoolean("com.melnevo.ai-review.verify-findings").withDefault(true);

	/** Whether the AI merge request review consolidates the findings of several review agents with a model. */
	public static final SystemProperty<Boolean> AI_REVIEW_CONSOLIDATE_FINDINGS =
			SystemProperty.ofBoolean("com.melnevo.ai-review.consolidate-findings").withDefault(true);

	/** File that holds the AWS access key id (e.g. a mounted secret). Used together with the secret key file. */
	public static final SystemPropertyOptional<Path> AWS_ACCESS_KEY_ID_FILE =
			SystemProperty.ofPath("com.melnevo.aws.access-key-id-file").asOptional();

	/** File that holds the AWS secret access key (e.g. a mounted secret). Used together with the key id file. */
	public static final SystemPropertyOptional<Path> AWS_SECRET_ACCESS_KEY_FILE =
			SystemProperty.ofPath("com.melnevo.aws.secret-access-key-file").asOptional();

	/** How often requests to Azure DevOps are retried when the service answers with a transient error. */
	public static final SystemProperty<Integer> AZURE_DEVOPS_RETRY_ATTEMPTS =
			SystemProperty.ofInteger("com.melnevo.azure-devops.retry-attempts").withDefault(3);

	/** The delay between two attempts of a request to Azure DevOps, in milliseconds. */
	public static final SystemProperty<Integer> AZURE_DEVOPS_RETRY_DELAY_MILLIS =
			SystemProperty.ofInteger("com.melnevo.azure-devops.retry-delay-millis").withDefault(1000);

	/** The longest lifetime of bearer API tokens that do not declare their own, in minutes. */
	public static final SystemProperty<Integer> BEARER_API_TOKEN_MAX_DURATION_MINUTES =
			SystemProperty.ofInteger("com.melnevo.bearer-api-token.max-duration-minutes").withDefault(60);

	/** The amount of memory the Bullseye coverage import may use to cache control flow graphs, in megabytes. */
	public static final SystemProperty<Integer> BULLSEYE_MAX_CACHED_CFG_MEGABYTES =
			SystemProperty.ofInteger("com.melnevo.bullseye.max-cached-cfg-megabytes").withDefault(512);

	/** The number of characters of an uploaded external report that is kept as preview. */
	public static final SystemProperty<Integer> EXTERNAL_REPORT_PREVIEW_LENGTH =
			SystemProperty.ofInteger("com.melnevo.external-report.preview-length").withDefault(10_000);

	/**
	 * How often external storage backends (S3, file system) are polled for new uploads, as ISO-8601 duration (e.g.
	 * {@code PT1M}) or number of seconds.
	 */
	public static final SystemProperty<Duration> EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL =
			SystemProperty.ofDuration("com.melnevo.external-storage.polling-interval")
					.withDefault(Duration.ofMinutes(1));

	/**
	 * The delay between two requests of the scheduler to the same remote resource (pre-emptive rate limiting)
	 * unless {@link #PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE} names the resource, in milliseconds.
	 */
	public static final SystemProperty<Duration> PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_DEFAULT =
			SystemProperty.of("com.melnevo.rate-limiting.pre-emptive-delay-millis",
					value -> Duration.ofMillis(Long.parseLong(value.trim())), Duration.ZERO);

	/**
	 * Per remote resource delays of the pre-emptive rate limiting, as comma-separated list of
	 * {@code <resource id>=<milliseconds>} entries.
	 */
	public static final SystemProperty<Map<RateLimitableResource, Duration>> PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE =
			SystemProperty.of("com.melnevo.rate-limiting.pre-emptive-delay-millis-per-resource",
					MelnevoSystemProperties::parseDelayPerResource, Collections.emptyMap());

	/**
	 * Whether the instance comparison matches findings by their id only (instead of their location and message).
	 */
	public static final SystemProperty<Boolean> STRICT_INSTANCE_COMPARISON_FINDING_MATCHING =
			SystemProperty.ofBoolean("com.melnevo.instance-comparison.strict-finding-matching");

	/**
	 * Parses {@code resource=millis} entries separated by commas. An entry without '=' or with a non-numeric
	 * delay makes the whole value invalid (then the default, no delays, applies).
	 */
	private static Map<RateLimitableResource, Duration> parseDelayPerResource(String value) {
		Map<RateLimitableResource, Duration> result = new HashMap<>();
		for (String entry : StringUtils.splitToList(value, ",")) {
			if (StringUtils.isEmpty(entry.trim())) {
				continue;
			}
			int separator = entry.lastIndexOf('=');
			if (separator <= 0) {
				throw new IllegalArgumentException("Expected <resource>=<milliseconds> but found '" + entry + "'");
			}
			result.put(new RateLimitableResource(entry.substring(0, separator).trim()),
					Duration.ofMillis(Long.parseLong(entry.substring(separator + 1).trim())));
		}
		return result;
	}

	/**
	 * Parses a comma-separated list of project-specific boolean settings, separated by a colon. For example,
<pre>
project1:true,project2:false,project3:true
</pre>
	 */
	private static Map<PublicProjectId, Boolean> parseDeletePartitionsPerProjectSetting(String systemProperty) {
		// An empty value means no per-project settings. It gives the same empty map as the
		// property's default.
		if (StringUtils.isEmpty(systemProperty)) {
			return Collections.emptyMap();
		}
		Map<PublicProjectId, Boolean> deletePartitionsWithoutUploadsPerProjectSettings = new HashMap<>();
		List<String> singleProjectConfigurations = StringUtils.splitToList(systemProperty, ",");
		for (String singleProjectConfiguration : singleProjectConfigurations) {
			// split(":") drops trailing empty strings. "proj:" therefore yields one part and fails
			// the assertion, and "a:b:c" yields three and fails as well. The assertion fails on
			// the first malformed entry. The converter surrounds that call, so a failure there,
			// like the IllegalArgumentException below, makes readSystemPropertyValue log an error
			// and fall back to the empty map.
			String[] parts = singleProjectConfiguration.split(":");
			CCSMAssert.isTrue(parts.length == 2, () -> "Entry '%s' must contain exactly one ':' separator"
					.formatted(singleProjectConfiguration));

			PublicProjectId projectId = new PublicProjectId(parts[0]);
			boolean deletePartitionsWithoutUploads = parseBooleanConfigValue(parts[1], projectId);

			// A project listed twice keeps its last value. For "p:true,p:keep", p maps to false.
			deletePartitionsWithoutUploadsPerProjectSettings.put(projectId, deletePartitionsWithoutUploads);
		}
		return deletePartitionsWithoutUploadsPerProjectSettings;
	}

	private static boolean parseBooleanConfigValue(String configValue, PublicProjectId projectId) {
		// Matching trims the value and ignores case, so " Keep " and "DELETE" are accepted. The
		// project id is used exactly as written before the colon, so a space after a comma becomes
		// part of the id.
		return switch (configValue.trim().toLowerCase()) {
			case "true", "remove", "delete" -> true;
			case "false", "keep" -> false;
			default -> throw new IllegalArgumentException(
					"Invalid value '%s' for project '%s' in system property '%s'. Expected 'true/remove/delete' or 'false/keep'."
							.formatted(
									configValue,
									projectId,
									ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE_BY_PROJECT.getName())
					);
		};
	}


	/**
	 * An immutable descriptor that pairs a property name with a converter and a fallback value.
	 * Each read consults System properties anew.
	 */
	public static final class SystemProperty<T> {

		private final String name;
		private final Function<String, T> converter;
		private final @Nullable T defaultValue;

		private SystemProperty(@NonNull String name, @NonNull Function<String, T> converter, @Nullable T defaultValue) {
			this.name = name;
			this.converter = converter;
			this.defaultValue = defaultValue;
		}


		/**
		 * Returns a new instance and leaves the receiver unchanged. This keeps the static
		 * constants immutable when they are built by chaining calls.
		 */
		public SystemProperty<T> withDefault(@Nullable T defaultValue) {
			return new SystemProperty<>(name, converter, defaultValue);
		}

		public String getName() {
			return name;
		}

		/**
		 * Retrieves the configured value of the system property.
		 * Returns the default value if the system property is not set or cannot be parsed.
		 */
		public @Nullable T getValue() {
			// Parsing happens afresh on every call, with no caching. Changing the system property
			// at runtime therefore takes effect on the next read.
			return readSystemPropertyValue().orElse(defaultValue);
		}

		Optional<T> readSystemPropertyValue() {
			// Both fields come from the private constructor. These assertions only guard against a
			// null passed through of(...).
			CCSMAssert.isNotNull(name, () -> String.format("Expected \"%s\" to be not null", "name"));
			CCSMAssert.isNotNull(converter, () -> String.format("Expected \"%s\" to be not null", "converter"));

			String property = System.getProperty(name);
			T value = null;
			if (property != null) {
				try {
					value = converter.apply(property);
				} catch (RuntimeException e) {
					// A value that fails to convert only logs an error, including the stack trace;
					// it never stops startup. Callers then see the default, or an empty Optional,
					// exactly as if the property were unset. So a typo in a value falls back
					// quietly.
					LOGGER.error("Unable to parse \"{}\" value \"{}\"", name, property, e);
				}
			}
			// The converter may itself return null, for example when the identity converter gets a
			// null. ofNullable turns that into an empty Optional, the same result as an unset or
			// unparsable property.
			return Optional.ofNullable(value);
		}

		@Override
		public String toString() {
			// This reads the property again, so the text shows the current value, or the default
			// when the property is unset or unparsable.
			return name + ": " + getValue();
		}

		private static SystemProperty<Integer> ofInteger(String name) {
			// Integer.decode accepts hex and octal forms as well as decimal. "0x10" and "#10"
			// yield 16, and "010" yields 8 rather than 10. A leading minus is allowed. Values
			// outside the int range throw NumberFormatException and fall back to the default.
			return of(name, Integer::decode, 0);
		}

		private static SystemProperty<Boolean> ofBoolean(String name) {
			// Boolean.parseBoolean never throws. Any value other than a case-insensitive "true"
			// gives false. So a misspelled "ture" quietly becomes false instead of reaching the
			// default, which matters where the default is true.
			return of(name, Boolean::parseBoolean, false);
		}

		private static SystemProperty<String> ofString(String name) {
			// The default is the empty string, so getValue() on an unset string property returns
			// "" rather than null unless withDefault overrides it.
			return of(name, Function.identity(), "");
		}

		private static SystemProperty<Path> ofPath(String name) {
			// Paths.get rejects invalid characters with InvalidPathException, which makes the value absent.
			return of(name, value -> Paths.get(value.trim()), null);
		}

		private static SystemProperty<Duration> ofDuration(String name) {
			// Accepts ISO-8601 durations ("PT30S") and plain numbers of seconds ("30").
			return of(name, value -> {
				String trimmed = value.trim();
				if (trimmed.matches("\\d+")) {
					return Duration.ofSeconds(Long.parseLong(trimmed));
				}
				return Duration.parse(trimmed);
			}, null);
		}

		private static SystemProperty<Pattern> ofPattern(String name) {
			// Pattern.compile throws PatternSyntaxException for an invalid regex.
			// readSystemPropertyValue catches it as a RuntimeException, so an invalid pattern is
			// logged and read as absent. The default is null, so getValue() can return null for
			// pattern properties.
			return MelnevoSystemProperties.SystemProperty.of(name, Pattern::compile, null);
		}

		private static <T> SystemProperty<T> of(String name, Function<String, T> converter, @Nullable T defaultValue) {
			return new SystemProperty<>(name, converter, defaultValue);
		}

		/**
		 * The optional view skips the default entirely. Any withDefault applied before asOptional
		 * has no effect on its getValue().
		 */
		public SystemPropertyOptional<T> asOptional() {
			return new SystemPropertyOptional<>(this);
		}
	}

	/**
	 * A wrapper whose getValue() returns an empty Optional for unset, unparsable or null-converted
	 * values, where the wrapped property would return its default instead.
	 */
	public static final class SystemPropertyOptional<T> {

		private final SystemProperty<T> delegate;

		public SystemPropertyOptional(SystemProperty<T> delegate) {
			this.delegate = delegate;
		}

		public String getName() {
			return delegate.getName();
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		public Optional<T> getValue() {
			return delegate.readSystemPropertyValue();
		}
	}
}
