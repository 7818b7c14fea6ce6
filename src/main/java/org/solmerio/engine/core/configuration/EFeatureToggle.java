package org.solmerio.engine.core.configuration;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.solmerio.lib.commons.concurrent.TaskWrappingExecutorService;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.NonNull;

/**
 * Use this enum for adding feature toggle properties. The names of the enum
 * values must match the documentation of the corresponding property in the
 * docs. <em>Note:</em> Whenever adding a feature toggle that defaults to true,
 * beware that a user needs to disable it to test behavior without it.
 */
@SuppressWarnings("restriction")
@ExportToTypeScript
public enum EFeatureToggle {

	/** Default dummy value at 0. Needed as serialization does not work on null types */
	@Hidden
	NONE(""),

	/** Controls the UI widget illustrating code usages. */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/** Disables the coverable volume filter. */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/** Disables the memory check at server startup. */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/** Disables the commit chart that is displayed in the dashboard */
	DISABLE_COMMIT_CHART_WIDGET("com.melnevo.feature-toggle.disable-commit-chart-widget"),

	/**
	 * If set to true, we skip evaluating the reported coverage, but instead assume that the cuppa build report does not
	 * contain bad {@code inferred} files, which are files without a package.
	 */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS("com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports"),

	/**
	 * If set to true, we skip in the coverage report all class and method coverage that is reported on the attribute
	 * level (lambda, variable, ...)
	 */
	SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE("com.melnevo.feature-toggle.skip-class-attributes-for-coverage"),

	/** Enables sending monitoring data to the /monitor server */
	ENABLE_MONITORING_UPLOAD("com.melnevo.enable-monitoring-uploads"),

	/** Enables RAEX related features. */
	ENABLE_RAEX("com.melnevo.feature-toggle.raex"),

	/** Enables several developer features and is intended for local development. See {@link #DISABLE_UI_DEV_SERVER_MODE} for UI development. */
	ENABLE_DEV_MODE("com.melnevo.dev-mode"),

	/** Disables the UI Dev Server mode in the {@link #ENABLE_DEV_MODE}, serving the UI baked into the server.jar. */
	DISABLE_UI_DEV_SERVER_MODE("com.melnevo.ui-dev-server-mode"),
	/** Set to true to not extract dependencies for Simulink models but to treat the .slx/.mdl files as binary */
	DISABLE_SIMULINK_DEPENDENCY_EXTRACTION("com.melnevo.simulink.dependency-extracion.disable"),

	/** If set to true enables user configurable instance label option in settings */
	INSTANCE_LABEL_OPTION_VISIBLE("com.melnevo.instance-label-option.visible"),

	/** If set to true the existing default analysis profiles are not replaced after they are missing a new check */
	DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION("com.melnevo.feature-toggle.disable-default-analysis-profiles-creation"),

	/** If present, the security warning about running the server as root user is omitted. */
	NO_WARN_ON_UNSAFE_ADMIN_USER("com.melnevo.feature-toggle.no-warn-on-unsafe-admin-user"),

	/** If present, a customer-specific Model Advisor Report Item is added to Model Advisor Reports */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM("com.melnevo.feature-toggle.enable-nordex-model-advisor-report-item"),

	/** If true, we log performance details after every scheduler execution */
	ENABLE_LOG_PERFORMANCE_DETAILS("com.melnevo.log_performance_details"),

	/** If true, scheduler logs performance metrics to performanceDetails log */
	ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS("com.melnevo.log_scheduler_performance_details"),

	/** If true, the Store-backed Git repositories are garbage collected every 24 hours */
	ENABLE_GIT_AUTO_GC("com.melnevo.experimental.git-auto-gc"),

	/** If true, enables customer-specific features */
	@Hidden
	ENABLE_APPLE_SPECIFIC_FEATURES("com.melnevo.customers.enable-apple-features"),

	/** Disables several features specifically for disabling automatic features during tests */
	ENABLE_TEST_MODE("com.melnevo.test-mode"),

	/** If true, orphaned entries in the database will be cleaned up for invalid partitions. */
	CLEANUP_ORPHANED_DATABASE_ENTIRES("com.melnevo.cleanup-database"),

	/** If true, the own persistence maintenance trigger is disabled */
	DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER("com.melnevo.disable-persistence-maintenance"),

	/**
	 * Limits the number of files that can be changed in a Gerrit patchset for automatic analysis on commit comment. If
	 * the number of changed files exceeds the limit, the patchset will not be submitted for analysis.
	 */
	GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT("com.melnevo.gerrit.patchset-max-files"),

	/**
	 * If true, disables the check for dead connectors (connectors without any associated analysis profile or task)
	 * and the corresponding alert to an admin.
	 */
	DISABLE_DEAD_CONNECTOR_CHECK("com.melnevo.disable-dead-connector-check"),

	/** If true, and the Git clone command fails to connect, an extra preemptive basic auth call is done. */
	ENABLE_PREEMPTIVE_GIT_BASIC_AUTH("com.melnevo.enable-preemptive-git-basic-auth"),

	/**
	 * If true, test cases are not extracted from coverage reports automatically.
	 */
	DISABLE_TEST_CASE_EXTRACTION("com.melnevo.disable-test-case-extraction"),

	/**
	 * Enables the import of LDAP groups in settings of role membership during LDAP authentication.
	 */
	ENABLE_LDAP_GROUP_AUTO_IMPORT("com.melnevo.enable-ldap-group-auto-import"),

	/**
	 * If set to true, we enable the debug logging in the store overlap detection.
	 */
	ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG("com.melnevo.scheduler-store-overlap-debug"),

	/** If set to true, the truncation of the worker log is disabled. If false, we truncate the log to remove DEBUG lines if too big. Only set this to true if you know what you're doing because logs can get excessive in size. */
	DISABLE_WORKER_LOG_TRUNCATION("com.melnevo.disable-worker-log-truncation"),

	/**
	 * If set to true, external upload deltas will always be sent as full deltas rather than partial deltas.
	 */
	FORCE_FULL_EXTERNAL_UPLOAD_DELTA("com.melnevo.external-uploads.enable-full-delta"),

	/** If set, not the current version, but a nondescript server name will be shown everywhere. */
	DISABLE_VERSION_DISPLAY("com.melnevo.feature-toggle.disable-version-display"),

	/** Disables analysing {@link eu.galriro.check.framework.scanner.ETechnology#FILE_SYSTEM} artifacts. */
	DISABLE_FILE_SYSTEM_CONNECTOR("com.melnevo.feature-toggle.disable-file-system-connector"),

	/** Shows hidden languages (e.g. cdd) in the analysis profile "Add languages" dialog */
	SHOW_HIDDEN_LANGUAGES("com.melnevo.feature-toggle.show-hidden-languages"),

	/**
	 * If set to true, then the c-heuristics probler will not be enabled on header change detection.
	 */
	CPP_DISABLE_REPARSE_ON_HEADER_CHANGE(
			"com.melnevo.experimental.cpp-disable-reparse-on-header-change"),

	/** Set to "true" to disable the execution of Precommit 3 analysis automatically after running Precommit 1 analysis */
	PRECOMMIT3_DISABLED("com.melnevo.diable_automatic_precommit_analysis"),

	/** Set to "true" to disable the automatic file index repair during the second pass of backup imports. */
	DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT("com.melnevo.index.backup.disable-auto-repair-backup-on-import"),

	/** If enabled, coverage merging accross several test runs will be disabled */
	DISABLE_COVERAGE_MERGING("com.melnevo.disable-coverage-merging"),

	/** If set to true, a prefix is added to customer findings descriptions indicating that it is a customer finding. */
	PREFIX_CUSTOM_FINDING_DESCRIPTION("com.melnevo.feature-toggle.prefix-custom-finding-description"),

	/** Enables the execution of SonarLint as an independent analysis driver. */
	ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS("com.melnevo.enable-independent-sonar-lint-analysis"),

	/** Enables the execution of outsourced clang tidy as external processing. */
	ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS("com.melnevo.enable-outsourced-clang-tidy-analysis"),

	/** Disables the control flow coverage support in Bullseye XMLs.*/
	DISABLE_BULLSEYE_CONTROL_FLOW_PARSING("com.melnevo.disable-bullseye-control-flow-parsing"),

	/** Disables the usage of methods as fallback for missing coverage in classes reported by Bullseye. */
	DISABLE_BULLSEYE_COVERAGE_FALLBACK("com.melnevo.disable-bullseye-coverage-fallback"),

	/** Enable features for auditing */
	@Hidden
	AUDIT_FEATURES("com.melnevo.audit-features"),

	/** Enable SVN support for thorough authorization checks. */
	SVN_THOROUGH_AUTH_CHECK_SUPPORT("com.melnevo.enable-svn-thorough-auth-check-support"),

	/** Enables the new Project Creation Wizard. Always enabled in dev mode. */
	ENABLE_PROJECT_WIZARD("com.melnevo.project_wizard.enabled") {
		// Dev mode forces this toggle on regardless of its own state. Disabling it therefore has
		// no effect while ENABLE_DEV_MODE is on.
		@Override
		public boolean isEnabled() {
			// The override also applies when the project wizard is checked in a thread whose own
			// set does not contain this toggle.
			return super.isEnabled() || ENABLE_DEV_MODE.isEnabled();
		}
	},

	/** Enables the multi-threaded DB-read transactions in some places. */
	ENABLE_MULTITHREADED_DB_READS("com.melnevo.multithreaded_db_reads.enabled"),

	/** Enables AI support (for requirement traceability, smart search, etc.) */
	AI_SUPPORT("com.melnevo.ai-support.enabled"),

	/** Checks the availability of all tools on startup. */
	@Hidden
	CHECK_AVAILABILITY_OF_ALL_TOOLS_ON_STARTUP("com.melnevo.check-availability-of-all-tools"),

	/** Enables the deprecated and unsecured legacy API. */
	ENABLE_LEGACY_API("com.melnevo.legacy-api.enabled"),

	/** Enables the deprecated merge request summary and annotations endpoints. */
	ENABLE_DEPRECATED_API("com.melnevo.deprecated-api.enabled"),

	/** Enables the Portfolio Overview */
	PORTFOLIO_OVERVIEW("com.melnevo.portfolio.overview.enabled"),

	/** Enables compatibility mode for build scripts that already use the public interfaces */
	BMW_BUILD_SCRIPT_COMPATIBILITY_MODE("com.melnevo.bmw.build-script-compatibility"),

	/** Enables in-progress notifications for merge requests */
	ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION("com.melnevo.merge-request-analysis-in-progress-notification.enabled"),

	/**
	 * This toggle has no documentation comment. Its system property id is the only description of
	 * it.
	 */
	ENABLE_GITLAB_METRIC_BADGES("com.melnevo.gitlab-metric-badges.enabled"),

	/** Enables the new GitLab Project Creation Wizard. Always enabled in dev mode. */
	ENABLE_GITLAB_PROJECT_CREATION_WIZARD("com.melnevo.gitlab-project-creation-wizard.enabled") {
		// This is the same dev-mode override as the project wizard. setFeatureToggle(false) cannot
		// turn this off while dev mode is enabled.
		@Override
		public boolean isEnabled() {
			return super.isEnabled() || ENABLE_DEV_MODE.isEnabled();
		}
	},

	/**
	 * Hides merge request metric badges whose value is zero or N/A.
	 */
	HIDE_METRIC_BADGES_WITH_ZERO_OR_NA("com.melnevo.merge-requests.metrics.hide-zero-or-na"),

	/** If enabled, we filter results for findings/audits that point to binary size elements */
	ENABLE_BINARY_SIZE_ELEMENT_FINDINGS_FILTERING("com.melnevo.enable-binary-size-element-finding-filtering"),

	/** Enables the experimental mode of semgrep */
	ENABLE_SEMGREP_EXPERIMENTAl_MODE("com.melnevo.semgrep-experimental-mode"),

	/** If enabled, for data stores using the external storage backend, we allow physically deleting partitions for which we know that they don't contain any data */
	ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE(
			"com.melnevo.enable-delete-partitions-storage-backend"),

	/** If enabled, test implementations are indexed for test selection */
	INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION("com.melnevo.test-selection.index-test-implementations"),

	/** If cppcheck is licensed for unsupported premium reports */
	CPPCHECK_PREMIUM_LICENSED("com.melnevo.cppcheck-premium-licensed"),

	/** If the customer satisfaction dialog is enabled, is shown to users after a certain amount of page visits */
	ENABLE_CUSTOMER_SATISFACTION_DIALOG( "com.melnevo.customer-satisfaction-dialog"),

	/** If enabled, experimental binary size checks are enabled */
	ENABLE_EXPERIMENTAL_BINARY_SIZE_CHECKS("com.melnevo.enable-experimental-checks.binary-size"),

	/** If enabled, clang-tidy and cppcheck cross file analysis will be executed */
	ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS("com.melnevo.experimental.enable_cross_file_analysis"),

	/** Disables Clang related JNI checks */
	DISABLE_CLANG_JNI_CHECKS("com.melnevo.disable-clang-jni-checks"),

	/** If enabled, external storage configuration is overwritten by the server properties file */
	OVERWRITE_EXTERNAL_STORAGE("com.melnevo.external-storage.disable-user-configuration"),

	/** If enabled, enables customer-specific AI features */
	@Hidden
	APPLE_AI_SUPPORT("com.melnevo.customers.enable-apple-ai-support"),

	/** If enabled, history is recorded of branch pointer moves */
	ENABLE_BRANCH_POINTER_HISTORY_RECORDING("com.melnevo.branching.enable-branch-pointer-history"),

	/** If enabled, pulls merge request data from Webhook payloads. */
	ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS("com.melnevo.pulling-merge-request-data-from-webhook-payloads"),

	/** Enables the demo landing page: the registration options and the login decorator. */
	ENABLE_DEMO_LANDING_PAGE("com.melnevo.feature-toggle.demo-landing-page"),

	/** Runs the server as a GitHub-based Melnevo IO instance (project limit, permission synchronisation). */
	MELNEVO_IO_MODE("com.melnevo.io-mode"),

	/** Switches off the indexing of test implementations that the related-test search and ranking need. */
	DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION("com.melnevo.test-selection.disable-index-test-implementations"),

	/** Blanks the description of non-code metrics imported from analysis reports. */
	DISABLE_NONE_CODE_METRIC_DESCRIPTION("com.melnevo.feature-toggle.disable-none-code-metric-description"),

	/** Switches off the validation of SAML responses. */
	DISABLE_SAML_RESPONSE_VALIDATION("com.melnevo.sso.disable-saml-response-validation"),

	/** Switches off the CSRF protection of the single sign-on. */
	DISABLE_SSO_CSRF_PROTECTION("com.melnevo.sso.disable-csrf-protection"),

	/** Allows the button that sends an AI review to the code collaboration platform in shadow mode. */
	ENABLE_AI_REVIEW_SEND_TO_CCP_BUTTON_IN_SHADOW_MODE("com.melnevo.ai-review.send-to-ccp-button-in-shadow-mode"),

	/** Shows the project option for opaque Simulink libraries. */
	PROJECT_OPTIONS_SHOW_SIMULINK_OPAQUE_LIBRARY_OPTION("com.melnevo.feature-toggle.show-simulink-opaque-library-option"),

	/** Shows the project options of the ServiceNow export. */
	SERVICE_NOW_PROJECT_OPTIONS("com.melnevo.feature-toggle.service-now-project-options");

	/**
	 * Access to enabled properties must be set and accessed in thread context to ensure tests at multithreaded access. The set must be copied
	 * when a new thread is created.
	 * <p/>
	 * {@link #wrap} is used for this and should always be used if tasks are moved to a new thread (e.g. via
	 * executorService)
	 */
	private final static InheritableThreadLocal<EnumSet<EFeatureToggle>> THREAD_LOCAL_PROPERTIES = new InheritableThreadLocal<>() {

		@Override
		protected EnumSet<EFeatureToggle> initialValue() {
			// Toggles are read once per thread, the first time it uses them, from JVM system
			// properties set to "true". Later changes to the system properties are not seen by a
			// thread that has already initialized.
			Collection<EFeatureToggle> featureProperties = Arrays.stream(values()).filter(feature -> Boolean.getBoolean(feature.id)).toList();
			// safeCopyOf is used because EnumSet.copyOf of a plain collection rejects an empty
			// one, and an empty set is the usual case when no toggle is set.
			return EnumUtils.safeCopyOf(featureProperties, EFeatureToggle.class);
		}

		/**
		 * Copies the parent's set so that a child thread can change its feature toggles independently.
		 */
		@Override
		protected EnumSet<EFeatureToggle> childValue(EnumSet<EFeatureToggle> parentValue) {
			// Without this copy, parent and child threads would share one mutable set, and a
			// toggle change in one would leak into the other.
			return EnumSet.copyOf(parentValue);
		}
	};

	/**
	 * The id is the system property name used at initialization and the key used by findById. NONE
	 * has an empty id.
	 */
	private final String id;

	private EFeatureToggle(String id) {
		this.id = id;
	}

	/**
	 * Tries to find feature toggle by ID.
	 */
	public static Optional<EFeatureToggle> findById (String id) {
		// This is a linear scan over all values. An unknown id yields an empty Optional, and the
		// empty id matches NONE.
		return Arrays.stream(EFeatureToggle.values()).filter(f -> f.id.equals(id)).findFirst();
	}

	/** Indicates that we are in UI development mode, i.e. all requests should be proxied to some JavaScript dev server. */
	public static boolean isInUiDevServerMode() {
		// Dev server mode and UI test server mode both require dev mode and exclude each other
		// through DISABLE_UI_DEV_SERVER_MODE.
		return ENABLE_DEV_MODE.isEnabled() && !DISABLE_UI_DEV_SERVER_MODE.isEnabled();
	}

	/** Indicates that we are in UI testing mode, i.e. dev mode with the UI baked into the server. */
	public static boolean isInUiTestServerMode() {
		return ENABLE_DEV_MODE.isEnabled() && DISABLE_UI_DEV_SERVER_MODE.isEnabled();
	}

	/** Return a copy of all enabled feature-toggles */
	private static EnumSet<EFeatureToggle> getAllEnabled() {
		// copy to avoid manipulating the thread-bound set.
		return EnumSet.copyOf(THREAD_LOCAL_PROPERTIES.get());
	}

	/** Set the provided collection as all enabled feature toggles */
	private static void setAllEnabled(EnumSet<EFeatureToggle> featureToggles) {
		// The given set becomes the thread's live set, so later setFeatureToggle calls modify it.
		// Callers must pass a set they no longer need, such as a copy.
		THREAD_LOCAL_PROPERTIES.set(featureToggles);
	}

	/** Wrap a given {@link ExecutorService} so that all tasks are wrapped in {@link Callable} and {@link Runnable} instances, that call
	 * {@link #getAllEnabled()} at construction to store the current feature toggle configuration and makes sure it is active
	 * when the actual task is executed.
	 * <p/>
	 * However, if the feature toggle configuration in a task is changed during some execution, the change is removed
	 * as soon as the task finishes.
	 */
	@SuppressWarnings("NullableProblems")
	public static ExecutorService wrap(ExecutorService executorService) {
		// Pooled threads are created lazily and reused, so inheritance through
		// InheritableThreadLocal would capture the wrong state. Each task therefore carries a
		// snapshot taken when it is submitted.
		return new TaskWrappingExecutorService(executorService, new TaskWrappingExecutorService.Wrapper() {
			@Override
			public <T> @NonNull Callable<T> wrap(@NonNull Callable<T> callable) {
				return new FeatureTogglePropagatingCallable<>(callable);
			}

			@Override
			public <T> @NonNull Callable<T> unwrap(@NonNull Callable<T> callable) {
				// The unchecked cast assumes every callable passed in was produced by wrap above.
				// Any other Callable throws ClassCastException.
				return ((FeatureTogglePropagatingCallable<T>) callable).delegate;
			}

			@Override
			public @NonNull Runnable wrap(@NonNull Runnable runnable) {
				return new FeatureTogglePropagatingRunnable(runnable);
			}

			@Override
			public @NonNull Runnable unwrap(@NonNull Runnable runnable) {
				// The same assumption holds here: only runnables created by wrap above can be
				// unwrapped.
				return ((FeatureTogglePropagatingRunnable) runnable).delegate;
			}
		});
	}

	/** Is the feature toggle enabled. */
	public boolean isEnabled() {
		// This reads the current thread's set, so results can differ between threads. Subclass
		// overrides can add conditions on top of it.
		return THREAD_LOCAL_PROPERTIES.get().contains(this);
	}

	/** Gets the ID of the FeatureToggle. */
	public String getId() {
		return id;
	}

	/**
	 * Sets the feature toggle to true or false.
	 */
	public void setFeatureToggle(boolean value) {
		if (value) {
			// This mutates only the calling thread's set. Child threads created earlier and tasks
			// already submitted keep their own copies.
			THREAD_LOCAL_PROPERTIES.get().add(this);
		} else {
			THREAD_LOCAL_PROPERTIES.get().remove(this);
		}
	}

	/** Wraps a runnable so that the same state of {@link EFeatureToggle#setAllEnabled} that is active when the
	 * Runnable is constructed is active, when it is run. */
	private static class FeatureTogglePropagatingRunnable implements Runnable {
		private final Runnable delegate;
		private final EnumSet<EFeatureToggle> callingThreadFeatureToggles;

		public FeatureTogglePropagatingRunnable(Runnable delegate) {
			this.delegate = delegate;
			// The snapshot is taken in the submitting thread at construction time, not when the
			// task runs.
			this.callingThreadFeatureToggles = getAllEnabled();
		}

		@Override
		public void run() {
			// The pool thread's own state is saved so it can be restored after the task, whether
			// the task returns or throws.
			EnumSet<EFeatureToggle> inheritedFeatureToggles = getAllEnabled();
			try {
				// The snapshot set itself becomes the thread's live set. Toggle changes inside the
				// task therefore alter the snapshot, which matters if the same wrapper instance
				// runs again.
				setAllEnabled(callingThreadFeatureToggles);
				delegate.run();
			} finally {
				// Restoring in finally keeps changes made by the task from leaking into later
				// tasks that run on the same pooled thread.
				setAllEnabled(inheritedFeatureToggles);
			}
		}
	}

	/** Wraps a Callable so that the same state of {@link EFeatureToggle#setAllEnabled} that is active when the
	 * Callable is constructed is active, when it is called. */
	private static class FeatureTogglePropagatingCallable<T> implements Callable<T> {
		private final Callable<T> delegate;
		private final EnumSet<EFeatureToggle> callingThreadFeatureToggles;

		public FeatureTogglePropagatingCallable(Callable<T> delegate) {
			this.delegate = delegate;
			// This captures the submitter's toggles, as the Runnable variant does.
			this.callingThreadFeatureToggles = getAllEnabled();
		}

		@Override
		public T call() throws Exception {
			EnumSet<EFeatureToggle> inheritedFeatureToggles = getAllEnabled();
			try {
				// The same swap-and-restore as the Runnable variant. The finally block still runs
				// when call() throws a checked exception.
				setAllEnabled(callingThreadFeatureToggles);
				return delegate.call();
			} finally {
				setAllEnabled(inheritedFeatureToggles);
			}
		}
	}
}
