package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ICommitTreeConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.ai.AgentInstructionFiles;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.report.EReportFormat;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.RepositoryPathTransformationSupport;
import com.melnevo.index.repository.RepositoryStateIndex;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.net.URI;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains the configuration of a single remote connector (SVN, TFS, ...).
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICommitTreeConnectorDescriptor {

	/*
	 * All the parameters that should appear in correct ordering in json are
	 * tagged with explicit ordering hints. If a needed ordering is missing add
	 * it at the line of other existing ones or do a global re-numbering.
	 */

	/**
	 * The name of the mapping between path pattern and language, that is
	 * sometimes overridden by the fallback defaults in specific repository
	 * connector descriptors.
	 */
	public static final String LANGUAGE_MAPPING_PARAMETER_NAME = "Language mapping";

	public static final String START_REVISION_PARAMETER_NAME = "Start revision";

	public static final String END_REVISION_PARAMETER_NAME = "End revision";

	/** The name of the analysis report mapping. */
	public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";

	/** The name of the unique connector identifier parameter. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Connector Identifier";

	/** The name of the default repository branch parameter. */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";

	/** The name of the included file names parameter. */
	public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";

	/** The name of the 'include agent instruction files' parameter. */
	public static final String INCLUDE_AGENT_INSTRUCTION_FILES = "Include agent instruction files";

	/** The name of the excluded file names parameter. */
	public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";

	/** The name of the partition pattern. */
	public static final String PARTITION_PATTERN_PARAMETER_NAME = "Partition Pattern";

	/** The name of source library connector parameter. */
	public static final String SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME = "Source library connector";

	/** The name of the path transformation parameter. */
	public static final String PATH_TRANSFORMATION_PARAMETER_NAME = "Path transformation";

	/** The name of the author transformation parameter. */
	private static final String AUTHOR_TRANSFORMATION_PARAMETER_NAME = "Author transformation";

	/** The name of the text file encoding parameter. */
	protected static final String ENCODING_PARAMETER_NAME = "Encoding";

	/** The name of the text filter parameter. */
	public static final String TEXT_FILTER_PARAMETER_NAME = "Text filter";

	/** The name of the branch transformation parameter. */
	public static final String BRANCH_TRANSFORMATION_PARAMETER_NAME = "Branch transformation";

	/** The name of the content exclude parameter. */
	public static final String CONTENT_EXCLUDE_PARAMETER_NAME = "Content exclude";

	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY = "The default branch name must not be empty.";

	/** The name of the required partition list. */
	public static final String PARTITION_REQUIRED_FOR_SECURITY_VIEW_NAME = "Partitions Required for Security View";

	/**
	 * The "-Dcom.melnevo.issue-csv.pattern=<pattern>" user-configurable pattern to map commit messages to issue ids
	 * for the Issue CSV Importer.
	 */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = System.getProperty("com.melnevo.issue-csv.pattern",
			"(\\d+)");

	/** The name of the inclusion branch filter parameter. */
	public static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

	/** The name of the exclusion branch filter parameter. */
	public static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

	/** The error message if the default branch is excluded. */
	public static final String CONFIGURE_EXCLUDE_BRANCHES_ERROR_MESSAGE_DEFAULT = "The default branch name must not be excluded using the 'Excluded branches' option.";

	/** The name of the test-code include pattern parameter. */
	public static final String TEST_CODE_INCLUDE_PARAMETER_NAME = "Test-code path pattern";

	/** The name of the test-code exclude pattern parameter. */
	public static final String TEST_CODE_EXCLUDE_PARAMETER_NAME = "Test-code path exclude pattern";

	/** The name of the test-code pattern type parameter. */
	public static final String TEST_CODE_PATTERN_TYPE_PARAMETER_NAME = "Test-code pattern type";

	/** The name of the enable branch analysis parameter. */
	public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";

	private static final String FILE_SIZE_EXCLUDE_PARAMETER_NAME = "File-size exclude";

	/** Poll interval name */
	public static final String POLLING_INTERVAL_PARAMETER_NAME = "Polling interval";

	/**
	 * The default connector identifier.
	 */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "repository1";

	/**
	 * The name of the prepend connector identifier parameter.
	 */
	public static final String PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Prepend Connector Identifier";

	/** The name of the path prefix transformation parameter. */
	public static final String PATH_PREFIX_TRANSFORMATION_PARAMETER_NAME = "Path prefix transformation";

	/**
	 * A unique identifier for this repository connector. When there are multiple repository connectors, Melnevo
	 * distinguishes them by their connector identifier.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to distinguish different connectors in the same project. This is also shown in the UI and should have a meaningful value.", required = true, orderingHint = 10)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * The name of the default remote branch or trunk to read from.
	 */
	@ConfigExposed(name = DEFAULT_BRANCH_NAME_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The name of the default branch. This branch is used as the default in the Web UI and as the target for external uploads, if no other branch is chosen/specified. This setting needs to be identical over all repository connectors configured for this project. Must not be empty, but can be set to any value if branching is disabled.", required = true)
	protected String defaultBranchName;

	/**
	 * Whether to treat test-code include patterns as ant or regex patterns.
	 */
	@ConfigExposed(name = TEST_CODE_PATTERN_TYPE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Controls how test-code path patterns are interpreted. "
			+ "They are either specified as Glob-style patterns with wildcards (*, **, ?) and case-insensitive matching, "
			+ "or specified as regular expressions.")
	public EPatternType testCodePatternType = EPatternType.ANT;

	/**
	 * Patterns to describe files and directories to be included in the test code. Evaluates the `testCodePatternType`
	 * to determine if the patterns are ant or regex patterns.
	 */
	@ConfigExposed(name = TEST_CODE_INCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Patterns describing the file paths to be considered test code. The pattern type is controlled by `"
			+ TEST_CODE_PATTERN_TYPE_PARAMETER_NAME
			+ "`. Files that match one of the given patterns are considered to be test code unless also matched by a pattern in `"
			+ TEST_CODE_EXCLUDE_PARAMETER_NAME
			+ "`. Patterns can be separated by comma or newline.\n"
			+ "Lines starting with '##' are ignored.\n\n"
			+
			"Files matched as test code will be excluded from test gap treemaps. "
			+
			"If the option 'Exclude Test Code' under the Test Coverage group is enabled in the corresponding analysis profile, "
			+
			"these files are also excluded from coverage. Excluded test code gets no line, method, branch or MC/DC coverage metric, "
			+
			"and the code view shows no coverage for it. The \"Test Coverage\" feature in the Merge Request details view does not consider excluded test code.")
	public final List<String> testCodeIncludePatterns = new ArrayList<>();

	/**
	 * Patterns to describe which files from {@link #testCodeIncludePatterns} should not be included in the test code.
	 * Evaluates the `testCodePatternType` to determine if the patterns are ant or regex patterns.
	 */
	@ConfigExposed(name = TEST_CODE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "Patterns describing the file paths that should be excluded from "
			+ "the test-code files matched by option `"
			+ TEST_CODE_INCLUDE_PARAMETER_NAME
			+ "`. The pattern type is controlled by `"
			+ TEST_CODE_PATTERN_TYPE_PARAMETER_NAME
			+ "`. Files that match "
			+ "one of the given patterns will not be considered test code. Patterns can be separated "
			+ "by comma or newline.\nLines starting with '##' are ignored.")
	public final List<String> testCodeExcludePatterns = new ArrayList<>();

	/**
	 * The name of the option to configure whether the connector identifier should be prepended as prefix for the
	 * created file paths.
	 */
	@ConfigExposed(name = PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Whether to include the connector identifier as a prefix for "
			+ "the created file paths. Leaving this on 'Automatic' will prepend the connector identifier only when "
			+ "the project has more than one repository connector (excluding artifact store connectors like S3 and Artifactory).")
	public AutoToggleOption prependConnectorIdentifier = AutoToggleOption.AUTOMATIC;

	/**
	 * The file names to include. Patterns can be separated by comma or newline.
	 */
	@ConfigExposed(name = INCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description = "Glob patterns describing the files to be read from the repository. "
			+ "Files will be matched case-insensitively. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **.java\n"
			+ "    **/*.js\n"
			+ "2. Single line with patterns separated by a comma, e.g. "
			+ "**.java, **/*.js\n"
			+ "Lines starting with '##' are ignored.", required = true)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	@ConfigExposed(name = INCLUDE_AGENT_INSTRUCTION_FILES, description = "Enable the inclusion of agent instruction files, such as "
			+
			"CLAUDE.md, AGENTS.md, etc. from the repository. To exclude some files, while keeping this option, "
			+
			"add the names of the files to the '" + EXCLUDED_FILE_NAMES_PARAMETER_NAME + "'")
	public boolean includeAgentInstructions = true;

	/**
	 * Patterns relative to the root that describe the files and directories that shall not be read from the
	 * repository. Patterns can be separated by comma or newline.
	 */
	@ConfigExposed(name = EXCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description = "Glob patterns describing the files to be excluded from the "
			+ "repository. Files will be matched case-insensitively. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **/*test/*\n"
			+ "    **/*Test*\n"
			+ "2. Single line with patterns separated by a comma, e.g. "
			+ "**/*test/*, **/*Test*\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/**
	 * Whether branch analysis is enabled.
	 */
	@ConfigExposed(name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Whether not only the main line but also branches should be analyzed.", dependentOptions = {
			INCLUDED_BRANCHES_PARAMETER_NAME,
			EXCLUDED_BRANCHES_PARAMETER_NAME
	})
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/**
	 * Regular expressions describing the branches to read from the repository. Patterns can be separated by comma or
	 * newline.
	 */
	@ConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "Regex patterns describing the branches to be read from the repository. Patterns can be separated by comma or newline. Leave empty to include all branches.\n"
			+ "Lines starting with '##' are ignored.")
	public final List<String> branchIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/**
	 * Regular expressions describing the branches to not read from the repository. Patterns can be separated by comma or
	 * newline.
	 */
	@ConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "Regex patterns describing the branches to be excluded from " +
			"the repository. Patterns can be separated by comma or newline\n" +
			"Lines starting with '##' are ignored.")
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/**
	 * The start date or revision of the area to read from the repository.
	 */
	@ConfigExposed(name = START_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The first date or revision to be read. "
			+ "The preselected 'branching configuration' will use the earliest value from the branch configuration.")
	protected String startRevision = "";

	/**
	 * The end date or revision of the area to read from the repository.
	 */
	@ConfigExposed(name = END_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "The last date or revision to be read. The preselected 'latest revision' will "
			+ "read the history up to the latest revision.")
	protected String endRevision = null;

	/**
	 * Regular expressions describing the parts of the text to remove.
	 */
	@ConfigExposed(name = TEXT_FILTER_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, multilineText = true, description = "A list of regular expressions describing what parts of a "
			+ "file should be excluded from analysis, e.g. generated code. The syntax conforms to Java regular expressions. "
			+ "Multiple patterns can be separated by line break or comma.\n"
			+ "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. \n"
			+ "Lines starting with '##' are ignored.")
	protected final List<String> textFilter = new ArrayList<>();

	/**
	 * Mapping from glob patterns to languages.
	 */
	@ConfigExposed(name = LANGUAGE_MAPPING_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from glob pattern to language used to override default language mapping. "
			+ "Example: **.jav -> JAVA, **/code/*.sql -> PLSQL")
	private final PairList<String, String> languageMapping = new PairList<>();

	/**
	 * Ant style patterns to describe report format (e.g. JUnit, Clover) mappings.
	 */
	@ConfigExposed(name = ANALYSIS_REPORT_MAPPING_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from glob pattern to report format to be imported. "
			+ "Example: **/junit.xml -> JUNIT, **/jacoco.xml -> JACOCO")
	protected PairList<String, String> reportMapping = reportMappingDefaultValue();

	/**
	 * Regex pattern to extract a partition from the artifacts path
	 */
	@ConfigExposed(name = PARTITION_PATTERN_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A regular expression to extract the partition from the path of the artifacts. "
			+ "The first non-null group is used as partition " +
			"e.g. "
			+ " use sub-folders of coverage as partition \"coverage/([^/]+)/\"")
	public String partitionPattern = partitionPatternDefaultValue();

	/**
	 * Regular expressions matched against the file content; files with a match have their content removed but their
	 * file name visible.
	 */
	@ConfigExposed(name = CONTENT_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, multilineText = true, description = "A comma-separated list of filters that removes the complete content of a file "
			+ "(i.e., content is shown in grey and not analyzed) based on a regular expression matched against the file's content. "
			+ "The syntax conforms to Java regular expressions."
			+ "The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) will exclude "
			+ "all files containing the substring 'generated'. \n"
			+ "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. \n"
			+ "Lines starting with '##' are ignored.")
	protected final List<String> contentExclude = new ArrayList<>();

	/**
	 * The file size limit for excluding files from analysis.
	 */
	@ConfigExposed(name = FILE_SIZE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A file size limit (i.e., contents of larger files are shown in grey and not analyzed). "
			+ "The file size is given in bytes with units (B, KB, KiB, ...). The default limit is 1MB which corresponds to about 20-30 kLOC.")
	private String fileSizeExclude = "1MB";

	@ConfigExposed(name = POLLING_INTERVAL_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository.", changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration pollingInterval = RepositoryConnectorBaseParameterStep.DEFAULT_POLLING_INTERVAL;

	/**
	 * Whether the repository is a source library, whose files are only used for source library lookup.
	 */
	@ConfigExposed(name = SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only be used for "
			+ "source library lookup, but not for analysis. Library files will also not be visible in Melnevo. For example, this can be used for "
			+ "third-party C/C++ header files that are required for compilation.")
	public boolean sourceLibraryConnector = false;

	/**
	 * Whether the repository should be read just once or continually (i.e., always poll for new changes).
	 */
	@ConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be polled after the current head is reached.")
	public boolean runToExhaustion = false;

	/**
	 * Whether empty commits should be preserved during revision reading.
	 */
	@ConfigExposed(name = "Preserve empty commits", visibility = EConfigVisibility.EXPERT, description = "If this is true, Melnevo also reads and processes commits without relevant changes. "
			+ "This can be useful for showing these in the activity stream as well or for post-processing "
			+ "empty commits (e.g. for Gerrit voting). Disabling this can improve performance. "
			+ "Please note that all fork commits will be preserved in any case, even if they are empty and this option is not set.")
	public boolean keepEmptyCommits = true;

	/**
	 * The delta size.
	 */
	@ConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).", changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/**
	 * Prefix transformations applied to the path names.
	 */
	@ConfigExposed(name = PATH_PREFIX_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Prefix transformations that are applied to the paths from the repository. "
			+ "So a path that matches a given prefix has this prefix replaced by the matched value. "
			+ "Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/**
	 * Regex transformations applied to the path names.
	 */
	@ConfigExposed(name = PATH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the paths from the repository. "
			+ "Example: '/trunk/ -> /'")
	private final PairList<String, String> pathTransformations = new PairList<>();

	/**
	 * Name of the encoding to use when reading text files.
	 */
	@ConfigExposed(name = ENCODING_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. "
			+ "Leave this empty to use the platform's default encoding.")
	public String encodingName = "";

	/**
	 * Regex transformations applied to the authors.
	 */
	@ConfigExposed(name = AUTHOR_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the authors of the repository. \n"
			+ "\n"
			+ "Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformations = new PairList<>();

	/**
	 * Regex transformations applied to the branch names.
	 */
	@ConfigExposed(name = BRANCH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Defines rules to transform branch names using the 'regex -> replacement' format.\n"
			+ "\n"
			+ "Example: '^master$ -> main'\n"
			+ "\n"
			+ "To match the full branch name, you must use '^' and '$' anchors.\n"
			+ "Branch names are transformed after applying the include/exclude filtering step.\n"
			+ "The transformation target branches are automatically added to the excluded branches to avoid duplicate analysis.\n"
	)
	private final PairList<String, String> branchTransformations = new PairList<>();

	@ConfigExposed(name = PARTITION_REQUIRED_FOR_SECURITY_VIEW_NAME, visibility = EConfigVisibility.EXPERT, description = "List of external upload partitions that are expected to be present to assess the security of the project.", changeRequiresReAnalysis = false)
	public final List<String> partitionsRequiredForSecurityOverview = new ArrayList<>();

	/**
	 * The connector type is always registered as a source code repository.
	 */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector repositoryConnectorType, String defaultBranchName) {
		super(repositoryConnectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * @return the name of the {@link #connectorIdentifier} in the {@link ConnectorDescriptorBase}.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The state, change, commit tree and branch pointer indices are named per connector
		// identifier, so connectors in one project do not share them; the original path index is
		// shared.
		indexCreator
				.createProjectIndex(RepositoryStateIndex.class, RepositoryStateIndex.getIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(RepositoryOriginalPathIndex.class);
		indexCreator.createProjectIndex(RepositoryChangeIndex.class,
				RepositoryChangeIndex.getIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(connectorIdentifier));
		indexCreator.createProjectIndex(BranchPointerHistoryIndex.class,
				BranchPointerHistoryIndex.getIndexName(connectorIdentifier));
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// Triggers are created in pipeline order: synchronizer, retriever, persister and then
		// content updater, followed by the optional CSV triggers.
		createChangeSynchronizerTrigger(triggerCreator);
		createChangeRetrieverTrigger(triggerCreator);
		createChangePersisterTrigger(triggerCreator);
		createContentUpdateTrigger(triggerCreator);
		createIssueCsvTriggers(triggerCreator);
		createRequirementCsvTrigger(triggerCreator);
	}

	private void createIssueCsvTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The issue CSV triggers are created only when at least one report mapping targets
		// ISSUE_CSV, compared case-insensitively.
		if (CollectionUtils.anyMatch(reportMapping.getSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.ISSUE_CSV.name()))) {
			TriggerBuilder<RepositoryCommitIssueMappingSynchronizer> issueMappingSynchronizer = BugTrackerConnectorDescriptorBase
					.createIssueMappingSynchronizer(connectorIdentifier);
			// The commit message pattern comes from a system property and defaults to "(\d+)",
			// which captures the first digit run as the issue id.
			issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
			triggerCreator.createTrigger(issueMappingSynchronizer);
			BugTrackerConnectorDescriptorBase.createPathIssueSynchronizer(triggerCreator);
		}
	}

	private void createRequirementCsvTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		Optional<String> requirementsCsvIdPattern = MelnevoSystemProperties.REQUIREMENTS_CSV_ID_PATTERN.getValue();
		// The requirement CSV trigger needs both the system property to be set and a
		// REQUIREMENTS_CSV report mapping to be present.
		if (requirementsCsvIdPattern.isPresent()
				&& CollectionUtils.anyMatch(reportMapping.getSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.REQUIREMENTS_CSV.name()))) {
			RequirementsManagementToolConnectorDescriptorBase
					.appendRequiredSynchronizer(triggerCreator, requirementsCsvIdPattern.get(), connectorIdentifier);
		}
	}

	/** Creates the trigger for checking the remote repository. */
	private void createChangeSynchronizerTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// OUTPUT_ISOLATED is used for the synchronizer, retriever and persister, while the content
		// updater below runs with PARALLEL concurrency.
		TriggerBuilder<? extends ChangeSynchronizerAnalysisStep> trigger = TriggerBuilder
				.ofChangeSynchronizer(getChangeSynchronizer(),
						connectorIdentifier).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);

		setConnectorParameters(trigger, triggerCreator);

		setChangeSynchronizerParameters(trigger);

		triggerCreator.createTrigger(trigger);
	}

	private void createChangeRetrieverTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder<? extends ChangeRetrieverAnalysisStep> trigger = TriggerBuilder
				.ofChangeRetriever(getChangeRetriever(),
						connectorIdentifier).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);

		setConnectorParameters(trigger, triggerCreator);

		setChangeRetrieverParameters(trigger);

		triggerCreator.createTrigger(trigger);
	}

	private void createChangePersisterTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder<? extends ChangePersisterAnalysisStep> trigger = TriggerBuilder
				.ofChangePersister(getChangePersister(),
						connectorIdentifier).withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);

		setConnectorParameters(trigger, triggerCreator);

		setChangePersisterParameters(trigger);

		triggerCreator.createTrigger(trigger);
	}

	private void createContentUpdateTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder<? extends RepositoryContentUpdaterBase> trigger = TriggerBuilder
				.ofChangeProcessor(getContentUpdater(),
						connectorIdentifier).withConcurrency(ETriggerConcurrency.PARALLEL);

		setConnectorParameters(trigger, triggerCreator);

		setContentUpdaterParameters(trigger, triggerCreator);

		setCodeScopeParameters(trigger, triggerCreator.getCodeScopes());

		triggerCreator.createTrigger(trigger);
	}

	/**
	 * Sets the parameters for {@link RepositoryConnectorBaseParameterStep}
	 */
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		triggerBuilder.setTriggerParameter("internal-project-id", getProjectId().toString());
		triggerBuilder.setTriggerParameter("connection-identifier", connectorIdentifier);
		triggerBuilder.setTriggerParameter("hidden-element-connector", sourceLibraryConnector);

		triggerBuilder.resolveIndexNamePlaceholder("repository-state-placeholder",
				RepositoryStateIndex.getIndexName(connectorIdentifier));

		triggerBuilder.resolveIndexNamePlaceholder("commit-tree-placeholder", getCommitTreeName());

		// As in validation, code include patterns are needed only if there is no report mapping.
		if (reportMapping.isEmpty()) {
			checkNotEmpty(codeIncludePatterns, RepositoryConnectorDescriptorBase.INCLUDED_FILE_NAMES_PARAMETER_NAME);
		}
		// The include set is the union of the code include patterns, the report mapping globs and
		// the agent instruction patterns, so report files and instruction files are read even when
		// they are not matched by the code patterns.
		triggerBuilder.setTriggerParameter("code-include-pattern",
				ITriggerParameter.of(CollectionUtils.unionSet(codeIncludePatterns, reportMapping.getFirstList(),
						getAgentInstructionPatterns())));
		triggerBuilder.setTriggerParameter("code-exclude-pattern", ITriggerParameter.of(codeExcludePatterns));

		setMinimalStartTimestamp(triggerBuilder, triggerCreator);
		setRevisionParameter(START_REVISION_PARAMETER_NAME, "start-revision", startRevision, triggerBuilder, triggerCreator);
		setRevisionParameter(END_REVISION_PARAMETER_NAME, "end-revision", endRevision, triggerBuilder, triggerCreator);

		// An empty include list is replaced by ".*", so an empty setting means all branches are
		// included; this also writes back into the configured list.
		if (branchIncludePatterns.isEmpty()) {
			branchIncludePatterns.add(".*");
		}
		triggerBuilder.setTriggerParameter("default-branch-name", getDefaultBranchName());
		triggerBuilder.setTriggerParameter("branching", branchingEnabled);
		triggerBuilder.setTriggerParameter("branch-include-pattern", ITriggerParameter.of(branchIncludePatterns));
		// Transformation targets are appended to the excluded branches so a renamed branch is not
		// analyzed twice, once under its source name and once under its target name. The list is
		// mutated in place, so each call to this method appends the targets again.
		branchExcludePatterns.addAll(branchTransformations.getSecondList());
		triggerBuilder.setTriggerParameter("branch-exclude-pattern", ITriggerParameter.of(branchExcludePatterns));
		triggerBuilder.setTriggerParameter("test-code-include-pattern", ITriggerParameter.of(testCodeIncludePatterns));
		triggerBuilder.setTriggerParameter("test-code-exclude-pattern", ITriggerParameter.of(testCodeExcludePatterns));
		triggerBuilder.setTriggerParameter("test-code-pattern-type", ITriggerParameter.of(testCodePatternType));
		triggerBuilder.setTriggerParameter("branch-rename-pattern", ITriggerParameter.of(branchTransformations));
		triggerBuilder.setTriggerParameter("polling-interval", pollingInterval);

		triggerBuilder.resolveIndexNamePlaceholder("repository-changes-placeholder",
				RepositoryChangeIndex.getIndexName(connectorIdentifier));

		triggerBuilder.resolveIndexNamePlaceholder("branch-pointer-history-placeholder",
				BranchPointerHistoryIndex.getIndexName(connectorIdentifier));
	}

	@VisibleForTesting
	Set<String> getAgentInstructionPatterns() {
		// When disabled, no extra patterns are added, so instruction files are read only if the
		// include patterns already match them.
		if (!includeAgentInstructions) {
			return Set.of();
		}
		return AgentInstructionFiles.getIncludePatterns();
	}

	private static void setMinimalStartTimestamp(TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator) {
		ProjectConfiguration projectConfiguration = triggerCreator.getNewProjectConfiguration();
		// Without a branching configuration, no minimal start timestamp is passed to the trigger.
		if (projectConfiguration.getBranchingConfiguration() == null) {
			return;
		}
		projectConfiguration.getBranchingConfiguration().getMinimalStartTimestamp()
				.ifPresent(
						minimalStartTimestamp -> triggerBuilder
								.setTriggerParameter("minimal-start-timestamp", minimalStartTimestamp));
	}

	protected void setRevisionParameter(String descriptorParameterName, String triggerParameterName, String value,
			TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The processor may yield no value, in which case the trigger parameter is left unset.
		Optional<String> revision = new RevisionParameterProcessor(triggerBuilder, triggerCreator, connectorIdentifier)
				.calculateRevisionValue(descriptorParameterName, triggerParameterName, value);
		revision.ifPresent(revisionValue -> triggerBuilder.setTriggerParameter(triggerParameterName, revisionValue));
	}

	/**
	 * Adds code scope path and content patterns from the project config to the given trigger builder.
	 */
	private static void setCodeScopeParameters(TriggerBuilder<? extends RepositoryContentUpdaterBase> trigger,
			List<CodeScope> codeScopes) {
		trigger.setTriggerParameter("code-scope-path-include-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getPathIncludes));
		trigger.setTriggerParameter("code-scope-path-exclude-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getPathExcludes));
		trigger.setTriggerParameter("code-scope-content-include-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getContentIncludes));
		trigger.setTriggerParameter("code-scope-content-exclude-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getContentExcludes));
	}

	/**
	 * The index, which contains the commit tree for a specific connector.
	 */
	public String getCommitTreeName() {
		return getCommitTreeName(connectorIdentifier);
	}

	/** The index, which contains the commit tree for a specific connector. */
	protected static String getCommitTreeName(String repositoryIdentifier) {
		return CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier);
	}

	/**
	 * Returns the default remote branch or trunk to read from.
	 */
	public final String getDefaultBranchName() {
		// Fails with an assertion when the name is null or empty. Validation reports the same
		// condition as a configuration error.
		CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY);
		return defaultBranchName;
	}

	/**
	 * Returns whether branch analysis is enabled.
	 */
	public final boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/**
	 * Returns the default branch name after branch transformation is applied.
	 */
	public String getTransformedDefaultBranchName() {
		// Empty matches are not applied, so an empty default branch is never rewritten.
		return getBranchTransformation().applyWithoutMatchingEmptyString(getDefaultBranchName());
	}

	/**
	 * Sets the parameters for {@link ChangeSynchronizerAnalysisStep}
	 */
	protected void setChangeSynchronizerParameters(TriggerBuilder<? extends ChangeSynchronizerAnalysisStep> trigger)
			throws ProjectConfigurationException {
		trigger.setTriggerParameter("change-retriever-class",
				ITriggerParameter.of(getChangeRetriever()));

		trigger.setTriggerParameter("connector-id", connectorIdentifier);

		// The polling interval sets the scheduling period, and run-to-exhaustion stops polling
		// once the head is reached.
		trigger.configureScheduling(
				b -> {
					b.setPeriod(pollingInterval);
					b.setRunToExhaustion(runToExhaustion);
				});
	}

	/**
	 * Sets the parameters for {@link ChangePersisterAnalysisStep}
	 */
	protected void setChangePersisterParameters(TriggerBuilder<? extends ChangePersisterAnalysisStep> trigger)
			throws ProjectConfigurationException {
		trigger.setTriggerParameter("keep-empty-commits", keepEmptyCommits);

		// Negative values fail at trigger setup.
		checkNonNegative(deltaSize, "Delta size");
		trigger.configureScheduling(b -> b.setMaxDeltaSize(deltaSize));
	}

	/**
	 * Sets the parameters for {@link ChangeRetrieverAnalysisStep}
	 */
	protected void setChangeRetrieverParameters(TriggerBuilder<? extends ChangeRetrieverAnalysisStep> trigger)
			throws ProjectConfigurationException {
		trigger.setTriggerParameter("change-persister-class",
				ITriggerParameter.of(getChangePersister()));
	}

	/**
	 * Sets the parameters for {@link RepositoryContentUpdaterBase}
	 */
	protected void setContentUpdaterParameters(TriggerBuilder<? extends RepositoryContentUpdaterBase> trigger,
			ITriggerCreator triggerCreator) {
		Collection<ELanguage> configuredLanguages = triggerCreator.getConfiguredLanguages();

		// With AUTOMATIC, the identifier is prepended only when more than one non-artifact-store
		// repository connector exists in the new configuration.
		trigger.setTriggerParameter(RepositoryPathTransformationSupport.PREPEND_REPOSITORY_IDENTIFIER,
				prependConnectorIdentifier
						.isEnabled(hasMultipleNonArtifactStoreRepositoryConnectors(
								triggerCreator.getNewProjectConfiguration().getConnectors())));

		PairList<String, String> fullPathTransformation = new PairList<>(
				pathTransformations.size() + pathPrefixTransformation.size());
		fullPathTransformation.addAll(pathTransformations);
		// Prefix transformations are turned into regexes anchored at the start, with the prefix
		// quoted literally. For example, "some_project/trunk" becomes "^\Qsome_project/trunk\E".
		// They are appended after the regex transformations and therefore applied after them.
		fullPathTransformation
				.addAll(pathPrefixTransformation.mapFirst(prefix -> "^" + Pattern.quote(prefix)));
		trigger.setTriggerParameter("path-transformation", ITriggerParameter.of(fullPathTransformation));
		trigger.setTriggerParameter("author-transformation", ITriggerParameter.of(authorTransformations));
		trigger.setTriggerParameter("text-filter-pattern", ITriggerParameter.of(textFilter));
		trigger.setTriggerParameter("content-exclude-pattern", ITriggerParameter.of(contentExclude));
		trigger.setTriggerParameter("max-file-size",
				fileSizeExclude);
		// The encoding is omitted when empty, which leaves the platform default in use.
		if (!StringUtils.isEmpty(encodingName)) {
			trigger.setTriggerParameter("encoding", encodingName.trim());
		}
		trigger.setTriggerParameter("report-mapping",
				ITriggerParameter.of(reportMapping));
		trigger.setTriggerParameter("connector-id", connectorIdentifier);
		trigger.setTriggerParameter("connector-type", ITriggerParameter.of(getRepositoryType()));

		trigger.setTriggerParameter("partition-pattern", partitionPattern);

		trigger.setTriggerParameter("language-mapping", ITriggerParameter.of(languageMapping));

		trigger.setTriggerParameter("configured-language", ITriggerParameter.of(configuredLanguages));
	}

	/**
	 * Checks whether there are multiple non artifact store connectors in the project configuration.
	 */
	public static boolean hasMultipleNonArtifactStoreRepositoryConnectors(
			List<? extends ConnectorConfiguration> connectors) {
		// The stream is limited to two elements because only "more than one" matters, so it stops
		// after the second matching connector.
		return connectors.stream()
				.filter(ConnectorConfiguration::isRepositoryConnector)
				.filter(connector -> !connector.isArtifactStoreConnector())
				.limit(2)
				.count() > 1;
	}

	/**
	 * @return the {@link RepositoryChangeSynchronizerBase} used by the repository config to synchronize changes
	 */
	protected abstract Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer();

	/**
	 * @return the {@link RepositoryChangeRetrieverBase} used by the repository config to find the changes of each
	 * revision
	 */
	protected abstract Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever();

	/**
	 * @return the {@link RepositoryChangePersisterBase} used by the repository config to persist the changes
	 */
	protected abstract Class<? extends RepositoryChangePersisterBase> getChangePersister();

	/**
	 * @return the class of the {@link RepositoryContentUpdaterBase}
	 */
	protected abstract Class<? extends RepositoryContentUpdaterBase> getContentUpdater();

	protected String getErrorLocation() {
		return connectorIdentifier;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		try {
			checkNotEmpty(connectorIdentifier, CONNECTOR_IDENTIFIER_PARAMETER_NAME);
		} catch (ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}

		// Zero is rejected here, although the trigger setup check only rejects negative values.
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greater than 0");
		}

		// Both zero and negative durations are rejected.
		if (!pollingInterval.isPositive()) {
			throw new ConnectorValidationException("Polling interval must be greater than 0");
		}

		// At least one of code include patterns or report mappings is required, since either can
		// supply the files to read.
		if (codeIncludePatterns.isEmpty() && reportMapping.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern or report mapping. For example: **.java");
		}

		// The name is trimmed before the support check, matching the trimmed value passed to the
		// trigger.
		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);

		validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);

		validateTestCodePatterns();

		validateRegularExpressions();
		validateDefaultBranchName();
		validateExcludeBranches();

		validateRevisionOrDate(startRevision, START_REVISION_PARAMETER_NAME);

		validateRevisionOrDate(endRevision, END_REVISION_PARAMETER_NAME);

		validateStartEndDateOrder(startRevision, endRevision);

		validateFileSizeExclude();

		validateLanguageMapping();

		validateReportMapping();

		// Validates the branch transformation targets against the default branch using the rules
		// in ConnectorUtils.
		ConnectorUtils.validateBranchTransformationTargets(branchTransformations, defaultBranchName);
	}

	private void validateTestCodePatterns() throws ConnectorValidationException {
		// Any value other than ANT is treated as a regular expression.
		if (testCodePatternType == EPatternType.ANT) {
			validateAntPattern(TEST_CODE_INCLUDE_PARAMETER_NAME, testCodeIncludePatterns);
			validateAntPattern(TEST_CODE_EXCLUDE_PARAMETER_NAME, testCodeExcludePatterns);
		} else { // REGEX
			ConnectorUtils.validateAndReturnPatterns(testCodeIncludePatterns, TEST_CODE_INCLUDE_PARAMETER_NAME);
			ConnectorUtils.validateAndReturnPatterns(testCodeExcludePatterns, TEST_CODE_EXCLUDE_PARAMETER_NAME);
		}
	}

	/**
	 * Validates various options that are regular expressions e.g. filter for branches, path and author transformation.
	 */
	private void validateRegularExpressions() throws ConnectorValidationException {
		ConnectorUtils.validateAndReturnPatterns(branchIncludePatterns, "branch include");

		ConnectorUtils.validateAndReturnPatterns(contentExclude, CONTENT_EXCLUDE_PARAMETER_NAME);

		ConnectorUtils.validateAndReturnPatterns(textFilter, TEXT_FILTER_PARAMETER_NAME);

		ConnectorUtils.validateAndReturnPattern(partitionPattern, PARTITION_PATTERN_PARAMETER_NAME);

		// Only the pattern side of each transformation is checked; replacement strings are not
		// validated.
		ConnectorUtils.validateAndReturnPatterns(pathTransformations.getFirstList(), PATH_TRANSFORMATION_PARAMETER_NAME + " (first part)");

		ConnectorUtils.validateAndReturnPatterns(authorTransformations.getFirstList(),
				AUTHOR_TRANSFORMATION_PARAMETER_NAME + " (first part)");

		ConnectorUtils.validateAndReturnPatterns(branchTransformations.getFirstList(),
				BRANCH_TRANSFORMATION_PARAMETER_NAME + " (first part)");
	}

	protected void validateExcludeBranches()
			throws ConnectorValidationException {
		List<Pattern> excludeBranches = ConnectorUtils.validateAndReturnPatterns(branchExcludePatterns,
				"branch exclude");
		// The default branch must never be filtered out by the exclude patterns.
		if (ConnectorUtils.isBranchMatchedByAnyPattern(defaultBranchName, excludeBranches)) {
			throw new ConnectorValidationException(CONFIGURE_EXCLUDE_BRANCHES_ERROR_MESSAGE_DEFAULT);
		}
	}

	protected void validateDefaultBranchName() throws ConnectorValidationException {
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY);
		}
	}

	/**
	 * Validates that a list of patterns contain valid ant/glob patterns.
	 */
	private static void validateAntPattern(String parameterName, List<String> patterns)
			throws ConnectorValidationException {
		for (String pattern : patterns) {
			try {
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						String.format("Problem parsing pattern '%s' in parameter '%s': %s", pattern,
								parameterName, e.getMessage()),
						e);
			}
		}
	}

	/**
	 * Validates that only known languages are used in language mapping and that the given patterns are valid.
	 */
	private void validateLanguageMapping() throws ConnectorValidationException {
		validateAntPattern(RepositoryConnectorDescriptorBase.LANGUAGE_MAPPING_PARAMETER_NAME + " (first part)",
				languageMapping.getFirstList());

		for (String language : languageMapping.getSecondList()) {
			// Language names are matched case-insensitively, so "java" and "JAVA" are both
			// accepted.
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
				throw new ConnectorValidationException(
						"Unknown language '" + language + "' found in language mapping!");
			}
		}
	}

	/**
	 * Checks that all report formats in the report mapping are supported.
	 */
	private void validateReportMapping() throws ConnectorValidationException {
		validateAntPattern("Report mapping (first part)", reportMapping.getFirstList());

		for (String format : reportMapping.getSecondList()) {
			// Report formats are matched case-insensitively, the same way the issue CSV and
			// requirements CSV checks compare them.
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
				throw new ConnectorValidationException(
						"Unknown report format '" + format + "' found in report format mapping!");
			}
		}
	}

	/**
	 * Validates that the data size for the file exclusion is valid.
	 */
	private void validateFileSizeExclude() throws ConnectorValidationException {
		// An empty value skips the check and means no size limit is validated.
		if (StringUtils.isEmpty(fileSizeExclude)) {
			return;
		}

		try {
			FileSystemUtils.parseDataSize(fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("File-size exclude is not a valid size.");
		}
	}

	/** Validates a revision parameter */
	protected void validateRevisionOrDate(String revisionOrDate, String displayName)
			throws ConnectorValidationException {
		// An empty value means the option is not set, and it is accepted.
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}

		// A value is first tried as a date; only when it does not parse as one is it checked as a
		// revision by the subclass.
		if (ConnectorUtils.parseDate(revisionOrDate).isEmpty()) {
			if (!validateRevision(revisionOrDate)) {
				throw new ConnectorValidationException(displayName + " is not a valid date or revision");
			}
		}
	}

	/** Defines, whether a given {@code revision} is valid in the context of a specific repository connector. */
	protected abstract boolean validateRevision(String revision);

	private static void validateStartEndDateOrder(String startDate, String endDate)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
			return;
		}

		Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
		// Parsing as end of day makes an end date inclusive of that whole day.
		Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);

		// Start and end must be strictly ordered. The end is taken as the end of its day, so equal
		// start and end dates pass. If either value is a revision rather than a date, no ordering
		// check is made.
		if (start.isPresent() && end.isPresent() && !start.get().isBefore(end.get())) {
			throw new ConnectorValidationException("The start date is not before the end date");
		}
	}

	/**
	 * Maps the repository URI to the change synchronizer trigger of this connector.
	 */
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		storeUrlToTriggerMapping(projectStorageSystem, getRepositoryUri().toString());
	}

	/**
	 * Maps the given URL to this project and its relevant analysis provider.
	 */
	protected final void storeUrlToTriggerMapping(ProjectStorageSystem projectStorageSystem, String repositoryUrl)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		// An empty URL stores no mapping.
		if (!StringUtils.isEmpty(repositoryUrl)) {
			mappingIndex.insertMapping(repositoryUrl,
					TriggerId.ofChangeSynchronizer(getChangeSynchronizer(), getConnectorIdentifier()));
		}
	}

	/**
	 * Removes the mapping of the given URL to the change synchronizer trigger of this connector.
	 */
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String url)
			throws StorageException, ConnectorValidationException {
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		// An empty URL removes no mapping.
		if (!StringUtils.isEmpty(url)) {
			mappingIndex.removeMapping(url,
					TriggerId.ofChangeSynchronizer(getChangeSynchronizer(), getConnectorIdentifier()));
		}
	}

	private static RepositoryToTriggerMappingIndex getIndexFromProjectStorageSystem(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
	}

	/**
	 * Overwrite to change branching default
	 */
	protected boolean branchingEnabledDefaultValue() {
		return false;
	}

	/**
	 * @return The default partition pattern. This should be overwritten in subclasses with sensible defaults.
	 */
	protected String partitionPatternDefaultValue() {
		return "";
	}

	/**
	 * @return The default report mapping. This should be overwritten in subclasses with sensible defaults.
	 */
	protected PairList<String, String> reportMappingDefaultValue() {
		return new PairList<>();
	}

	/**
	 * @return the URI of the associated repository
	 */
	protected abstract URI getRepositoryUri() throws StorageException, ConnectorValidationException;

	/**
	 * @return the specific type of the parent repository connector
	 */
	public ERepositoryConnector getRepositoryType() {
		// The cast holds because the constructor only ever receives an ERepositoryConnector.
		return (ERepositoryConnector) connectorEnum;
	}

	/**
	 * Returns the branch rename configuration
	 */
	public final StringTransformation getBranchTransformation() {
		// Patterns are compiled on every call, and an invalid regex throws PatternSyntaxException;
		// validation checks these patterns beforehand.
		return new StringTransformation(branchTransformations.mapFirst(Pattern::compile));
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** Returns the content exclude patterns (regular expressions matched against the file content). */
	public List<String> getContentExcludePatterns() {
		return contentExclude;
	}

	/**
	 * Returns the start revision.
	 */
	public String getStartRevision() {
		return startRevision;
	}

	/**
	 * Returns the end revision.
	 */
	public String getEndRevision() {
		return endRevision;
	}

	// Test setters with test-scoped annotations

	@TestOnly
	public void setConnectorIdentifier(String connectorIdentifier) {
		this.connectorIdentifier = connectorIdentifier;
	}

	@TestOnly
	public void setStartRevisionForTesting(String startRevision) {
		this.startRevision = startRevision;
	}

	@TestOnly
	public void setEndRevisionForTesting(String endRevision) {
		this.endRevision = endRevision;
	}

	@TestOnly
	public void setDefaultBranchNameForTesting(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@TestOnly
	public void addBranchTransformationForTesting(String sourceBranch, String targetBranch) {
		this.branchTransformations.add(sourceBranch, targetBranch);
	}

	@TestOnly
	public void addContentExcludePatternsForTesting(List<String> contentExclude) {
		this.contentExclude.addAll(contentExclude);
	}

	@TestOnly
	public void addTextFilterPatternsForTesting(List<String> textFilter) {
		this.textFilter.addAll(textFilter);
	}

	@TestOnly
	public void addPathTransformationsForTesting(PairList<String, String> pathTransformations) {
		this.pathTransformations.addAll(pathTransformations);
	}

	@TestOnly
	public void addAuthorTransformationsForTesting(PairList<String, String> authorTransformations) {
		this.authorTransformations.addAll(authorTransformations);
	}

	@TestOnly
	public void addBranchTransformationsForTesting(PairList<String, String> branchTransformations) {
		this.branchTransformations.addAll(branchTransformations);
	}

	private String getPreselectedUIBranchNameBeforeBranchTransformation(String preselectedUIBranchName) {
		// Finds the transformations whose target equals the given name; when several match, the
		// first one in configuration order is used.
		List<Pair<String, String>> onlyRelevantTransformations = branchTransformations.stream()
				.filter(pair -> preselectedUIBranchName.equals(pair.getSecond())).toList();
		if (!onlyRelevantTransformations.isEmpty()) {
			return onlyRelevantTransformations.getFirst().getFirst();
		}
		return preselectedUIBranchName;
	}
	
	/**
	 * Determines whether the given branch exists. Considers branch transformation and the default branch name.
	 * @param preselectedUIBranchName The branch name provided by the user
	 * @return Whether the preselected UI branch name exists
	 */
	public boolean hasPreselectedUIBranch(String preselectedUIBranchName) throws ConnectorValidationException {
		// A name that is itself the source of a transformation never exists under that name in the
		// analyzed project, because it gets renamed.
		if (transformsBranch(preselectedUIBranchName)) {
			return false;
		}
		String preselectedUIBranchNameBeforeTransformation = getPreselectedUIBranchNameBeforeBranchTransformation(preselectedUIBranchName);
		// The comparison is against the untransformed default branch, so a transformed default
		// branch is found through its target name.
		if (preselectedUIBranchNameBeforeTransformation.equals(defaultBranchName)) {
			return true;
		}
		return hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(preselectedUIBranchNameBeforeTransformation);
	}

	private boolean transformsBranch(String branchName) {
		return branchTransformations.stream().anyMatch(pair -> pair.getFirst().equals(branchName));
	}

	/**
	 * Checks branches, tags, etc. of the repository for the given branch not considering the default branch, branch
	 * transformation nor branch filters
	 * @param branchName The branch name that should be checked
	 * @return Whether it is a valid branch name
	 */
	protected abstract boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String branchName)
			throws ConnectorValidationException;

	/**
	 * Returns a set of partitions required to assess the security of the project.
	 */
	public Set<String> getPartitionsRequiredForSecurityView() {
		// Returns an immutable copy, which also removes duplicate partitions.
		return Set.copyOf(partitionsRequiredForSecurityOverview);
	}
}
