package com.melnevo.index.repository.base;

import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.Nullable;

/**
 * Common step parameters for repository connector index writers. These parameters are valid
 * for any kind of Repository connector that can resolve files and load the required handlers.
 */
public class RepositoryConnectorBaseParameterStep {

	private static final Logger LOGGER = LogManager.getLogger();

	// Primitive step parameters

	/** Path suffix of paths in the repository which shall be analyzed. */
	public static final String PATH_SUFFIX_PARAMETER = "path-suffix";

	/**
	 * All revisions between start and end revision of each branch are analyzed.
	 * The start revision is inclusive.
	 */
	public static final String START_REVISION_PARAMETER = "start-revision";

	/**
	 * All revisions between start and end revision of each branch are analyzed.
	 * The end revision is inclusive.
	 */
	public static final String END_REVISION_PARAMETER = "end-revision";

	/**
	 * Optional timestamp for determining the start revision of analysis.
	 * Revisions with earlier timestamps will be ignored.
	 */
	public static final String MINIMAL_START_TIMESTAMP_PARAMETER = "minimal-start-timestamp";

	/** Default branch name used to store analysis results for the main branch. */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER = "default-branch-name";

	/** Activate the process of searching for branches. */
	public static final String BRANCHING_PARAMETER = "branching";

	/**
	 * Relative path suffix (starting from repository/project directory) that is used for resolving branches in view of
	 * this project.
	 */
	public static final String BRANCH_PATH_SUFFIX_PARAMETER = "branch-path-suffix";

	/** The identifier of the internal project we are writing to. */
	public static final String INTERNAL_PROJECT_ID_PARAMETER = "internal-project-id";

	/** The identifier of the connection of which this step writes. */
	public static final String CONNECTION_IDENTIFIER_PARAMETER = "connection-identifier";

	/** How often the index should poll for metadata updates. */
	public static final String POLLING_INTERVAL_PARAMETER = "polling-interval";

	/** Whether the consumers of the repository should only get element information referenced in a commit. */
	public static final String HIDDEN_ELEMENT_CONNECTOR_PARAMETER = "hidden-element-connector";

	/** String transformations applied to branch names before uploading revisions. */
	public static final String BRANCH_RENAME_PATTERN_PARAMETER = "branch-rename-pattern";

	// IncludeExcludePatternSupport parameter
	/**
	 * Ant pattern include-/exclude pattern sets are used to determine which files should be processed by the connector.
	 * They ensure that only files matching the include patterns are considered, while excluding any files that match
	 * the exclude patterns.
	 */
	private static final String CODE_INCLUDE_EXCLUDE_PATTERN = "code-";

	public static final String CODE_EXCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	public static final String CODE_INCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/**
	 * Regex include-/exclude pattern sets are used to determine which branches should be included/excluded from the
	 * cloned branches.
	 */
	private static final String BRANCH_INCLUDE_EXCLUDE_PATTERN = "branch-";

	public static final String BRANCH_EXCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	public static final String BRANCH_INCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	// IncludeExcludePatternSupportBase parameter
	/**
	 * Pattern sets that help classify which files should be considered test code, both include and exclude patterns are
	 * set once and their regex/ant type can be toggled later.
	 */
	private static final String TEST_CODE_INCLUDE_EXCLUDE_PATTERN = "test-code-";

	public static final String TEST_CODE_EXCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	public static final String TEST_CODE_INCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	public static final String TEST_CODE_PATTERN_TYPE_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "pattern-type";

	public static final Duration DEFAULT_POLLING_INTERVAL = Duration.ofMinutes(1);

	// Index parameters:

	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private BranchPointerHistoryIndex branchPointerHistoryIndex;

	// Primitive step parameters

	@StepParameter(value = PATH_SUFFIX_PARAMETER, optional = true)
	private String pathSuffix = "";

	/**
	 * Holds either a date or a revision. Null when not configured, which getStartDateOrRevision
	 * declares as nullable.
	 */
	@StepParameter(value = START_REVISION_PARAMETER, optional = true)
	private String startDateOrRevision;

	/**
	 * Defaults to 0 when not configured.
	 */
	@StepParameter(value = MINIMAL_START_TIMESTAMP_PARAMETER, optional = true)
	private long minimalStartTimestamp = 0L;

	/**
	 * The end timestamp or revision. Once processing has passed or reached this timestamp or revision, indexing will
	 * stop.
	 */
	@StepParameter(value = END_REVISION_PARAMETER, optional = true)
	private String endDateOrRevision;

	/**
	 * Mandatory parameter. The builder sets it in its constructor and build() asserts it is
	 * non-null.
	 */
	@StepParameter(DEFAULT_BRANCH_NAME_PARAMETER)
	private String defaultBranchName;

	@StepParameter(value = BRANCHING_PARAMETER, optional = true)
	private boolean branchingEnabled;

	/**
	 * Relative path suffix (starting from repository/project directory), also starting with /, required for
	 * correctly resolving branches.
	 */
	@StepParameter(value = BRANCH_PATH_SUFFIX_PARAMETER, optional = true)
	private String branchPathSuffix = "";

	// IncludeExcludePatternSupport parameter
	/**
	 * Ant pattern include-/exclude pattern sets are used to determine which files should be processed by the connector.
	 * They ensure that only files matching the include patterns are considered, while excluding any files that match
	 * the exclude patterns.
	 */
	@StepParameterObject(namePrefix = CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> codePatternSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeAntPatternSupport::new);

	/**
	 * Regex include-/exclude pattern sets are used to determine which branches should be included/excluded from the
	 * cloned branches.
	 */
	@StepParameterObject(namePrefix = BRANCH_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> branchPatternSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	// IncludeExcludePatternSupportBase parameter
	/**
	 * Pattern sets that help classify which files should be considered test code, both include and exclude patterns are
	 * set once and their regex/ant type can be toggled later.
	 */
	@StepParameterObject(namePrefix = TEST_CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludePatternSupportBase> testCodePatternSupport =
			new IncludeExcludeStepParameter<>(this::createTestCodePatternSupport);

	/**
	 * Read by createTestCodePatternSupport when the test-code pattern support is built, so a type
	 * set through the builder takes effect only if it is set before that support is first built.
	 */
	@StepParameter(value = TEST_CODE_PATTERN_TYPE_PARAMETER, optional = true)
	private EPatternType testCodePatternType = EPatternType.ANT;

	/** How often the index should poll for metadata updates. */
	@StepParameter(value = POLLING_INTERVAL_PARAMETER, optional = true)
	private Duration pollingInterval = RepositoryConnectorBaseParameterStep.DEFAULT_POLLING_INTERVAL;

	/** Whether the consumers of the repository should only get element information referenced in a commit. */
	@StepParameter(value = HIDDEN_ELEMENT_CONNECTOR_PARAMETER, optional = true)
	private boolean hiddenElementConnector = false;

	/** String transformations applied to branch names before uploading revisions. */
	@StepParameter(value = BRANCH_RENAME_PATTERN_PARAMETER, optional = true)
	private final PairList<String, String> branchTransformationInput = new PairList<>();

	/**
	 * Mandatory parameter. The builder sets it in its constructor and build() asserts it is
	 * non-null.
	 */
	@StepParameter(CONNECTION_IDENTIFIER_PARAMETER)
	private String connectionIdentifier;

	/**
	 * Mandatory, but the builder never sets it, so an instance made by build() returns null from
	 * getProjectId.
	 */
	@StepParameter(INTERNAL_PROJECT_ID_PARAMETER)
	private InternalProjectId projectId;

	/** Determines the Pattern Type and creates the access for it */
	private IncludeExcludePatternSupportBase createTestCodePatternSupport(List<String> includes, List<String> excludes) {
		// The switch has no default, so a new EPatternType constant stops this from compiling
		// until it is handled here.
		return switch (testCodePatternType) {
			case ANT -> new IncludeExcludeAntPatternSupport(includes, excludes);
			case REGEX -> new IncludeExcludeRegexSupport(includes, excludes);
		};
	}

	/**
	 * Populated only through the dynamic index access declared on the field. The builder never
	 * sets it.
	 */
	@ApiStatus.Experimental
	public BranchPointerHistoryIndex getBranchPointerHistoryIndex() {
		return branchPointerHistoryIndex;
	}

	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return codePatternSupport.get();
	}

	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport.get();
	}

	public IncludeExcludePatternSupportBase getTestCodePatternSupport() {
		return testCodePatternSupport.get();
	}

	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	public String getBranchPathSuffix() {
		return branchPathSuffix;
	}

	public String getPathSuffix() {
		return pathSuffix;
	}

	public @Nullable String getStartDateOrRevision() {
		return startDateOrRevision;
	}

	public @Nullable String getEndDateOrRevision() {
		return endDateOrRevision;
	}

	public long getMinimalStartTimestamp() {
		return minimalStartTimestamp;
	}

	public Duration getPollingInterval() {
		return pollingInterval;
	}

	public boolean isHiddenElementConnector() {
		return hiddenElementConnector;
	}

	/**
	 * Builds a new transformation on every call, adding the configured pairs in their configured
	 * order. A pair that add rejects is logged and skipped, so one bad pattern never blocks the
	 * others. Empty input gives an empty transformation.
	 */
	public StringTransformation getBranchTransformations() {
		StringTransformation branchTransformation = new StringTransformation();
		for (Pair<String, String> entry : branchTransformationInput) {
			try {
				branchTransformation.add(entry.getFirst(), entry.getSecond());
			} catch (SolmeRioException e) {
				LOGGER.atError().withThrowable(e)
						.log("Skipping invalid branch transformation {} -> {}", entry.getFirst(), entry.getSecond());
			}
		}
		return branchTransformation;
	}

	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/**
	 * Both arguments are mandatory and are checked for null only in build(), not here.
	 */
	public static RepositoryConnectorBaseParameterStepBuilder builder(
			String connectionIdentifier,
			String defaultBranchName
	) {
		return new RepositoryConnectorBaseParameterStepBuilder(connectionIdentifier, defaultBranchName);
	}

	public InternalProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Fills a fresh instance directly, bypassing the step-parameter injection. build() returns
	 * that same instance, so calling a with method after build still changes the object that was
	 * already returned.
	 */
	public static class RepositoryConnectorBaseParameterStepBuilder {
		private final RepositoryConnectorBaseParameterStep parameter = new RepositoryConnectorBaseParameterStep();

		private RepositoryConnectorBaseParameterStepBuilder(
				String connectionIdentifier,
				String defaultBranchName
		) {
			this.parameter.connectionIdentifier = connectionIdentifier;
			this.parameter.defaultBranchName = defaultBranchName;
		}

		/**
		 * Copies the include and exclude lists of the given support. Calling this a second time
		 * fails the assertion instead of merging or replacing.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withCodePattern(
				IncludeExcludeAntPatternSupport codePatternSupport
		) {
			assertPatternsAreEmpty(parameter.codePatternSupport, "code");
			parameter.codePatternSupport.addPatterns(
					codePatternSupport.getIncludePatterns(), codePatternSupport.getExcludePatterns()
			);
			return this;
		}

		/**
		 * The concrete class of the argument is not kept. Only its pattern lists are copied, and
		 * the regex or Ant type comes from testCodePatternType.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withTestCodePattern(
				IncludeExcludePatternSupportBase testCodePatternSupport
		) {
			assertPatternsAreEmpty(parameter.testCodePatternSupport, "test");
			parameter.testCodePatternSupport.addPatterns(
					testCodePatternSupport.getIncludePatterns(), testCodePatternSupport.getExcludePatterns()
			);
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(
				IncludeExcludeRegexSupport branchPatternSupport
		) {
			return withBranchPattern(branchPatternSupport.getIncludePatterns(), branchPatternSupport.getExcludePatterns());
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(
				List<String> includePatterns,
				List<String> excludePatterns
		) {
			// Every withBranchPattern overload checks here, so branch patterns can be added only
			// once per builder.
			assertPatternsAreEmpty(parameter.branchPatternSupport, "branch");
			parameter.branchPatternSupport.addPatterns(includePatterns, excludePatterns);
			return this;
		}

		private static void assertPatternsAreEmpty(
				IncludeExcludeStepParameter<?> includeExcludeStepParameter,
				String type
		) {
			// A support counts as empty while no patterns have been added to it. That is what lets
			// each with-pattern method succeed exactly once.
			CCSMAssert.isTrue(includeExcludeStepParameter.isEmpty(), "Can only add " + type + " patterns to the builder once.");
		}

		public RepositoryConnectorBaseParameterStepBuilder withStartRevision(String startDateOrRevision) {
			parameter.startDateOrRevision = startDateOrRevision;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withEndRevision(String endDateOrRevision) {
			parameter.endDateOrRevision = endDateOrRevision;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchingEnabled(boolean branchingEnabled) {
			parameter.branchingEnabled = branchingEnabled;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withPathSuffix(String pathSuffix) {
			parameter.pathSuffix = pathSuffix;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchPathSuffix(String branchPathSuffix) {
			parameter.branchPathSuffix = branchPathSuffix;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withPollingInterval(Duration pollingInterval) {
			parameter.pollingInterval = pollingInterval;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withTestCodePatternType(EPatternType patternType) {
			parameter.testCodePatternType = patternType;
			return this;
		}

		/**
		 * Checks only the two mandatory fields. Every other field keeps its declared default
		 * unless a with method set it.
		 */
		public RepositoryConnectorBaseParameterStep build() {
			CCSMAssert.isNotNull(parameter.connectionIdentifier, "Connection identifier must be set.");
			CCSMAssert.isNotNull(parameter.defaultBranchName, "Default branch name must be set.");
			return parameter;
		}


	}
}
