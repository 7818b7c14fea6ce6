package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connectors. Provides utilities for handling start/end dates/revisions and include/exclude
 * patterns.
 * <p>
 * Subclasses must implement the method {@link #createConnection(IProfilingMonitor)}, which creates the actual connection.
 */
public abstract class RepositoryConnectorBase {
	
	/** Parameter name for {@link #pathSuffix}. */
	public static final String PATH_SUFFIX_PARAMETER = "path-suffix";

	/**
	 * The empty default leaves URIs unchanged in concatenateUriAndPathSuffix.
	 */
	@StepParameter(value = PATH_SUFFIX_PARAMETER, optional = true)
	protected String pathSuffix = "";

	/** Parameter name for {@link #startDateOrRevision}. */
	public static final String START_REVISION_PARAMETER = "start-revision";

	/**
	 * Null means no lower bound; empty values resolve to the caller's default timestamp.
	 */
	@StepParameter(value = START_REVISION_PARAMETER, optional = true)
	protected String startDateOrRevision = null;

	/** Parameter name for {@link #endDateOrRevision}. */
	public static final String END_REVISION_PARAMETER = "end-revision";

	@StepParameter(value = END_REVISION_PARAMETER, optional = true)
	protected String endDateOrRevision = null;

	/** Parameter name for {@link #defaultBranchName} */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER = "default-branch-name";

	/**
	 * Required parameter; RepositoryConnectionBase rejects an empty default branch name.
	 */
	@StepParameter(DEFAULT_BRANCH_NAME_PARAMETER)
	public String defaultBranchName = null;

	/**
	 * Parameter name for {@link #branchingEnabled}.
	 */
	public static final String BRANCHING_PARAMETER = "branching";

	/**
	 * Off by default, which limits analysis to the default branch.
	 */
	@StepParameter(value = BRANCHING_PARAMETER, optional = true)
	protected boolean branchingEnabled = false;

	/**
	 * Parameter name for {@link #branchPathSuffix}.
	 */
	public static final String BRANCH_PATH_SUFFIX_PARAMETER = "branch-path-suffix";

	@StepParameter(value = BRANCH_PATH_SUFFIX_PARAMETER, optional = true)
	protected String branchPathSuffix = "";

	/** Parameter name for {@link #connectionIdentifier}. */
	public static final String CONNECTION_IDENTIFIER_PARAMETER = "connection-identifier";

	/**
	 * This prefix plus the shared parameter names gives "code-include-pattern" and
	 * "code-exclude-pattern". It must match the namePrefix used for injection below.
	 */
	private static final String CODE_INCLUDE_EXCLUDE_PATTERN = "code-";

	/** Parameter name for {@link #codePatternSupport}. Used for resource selection. */
	public static final String CODE_INCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + IncludeExcludeStepParameter.INCLUDE_PATTERN_PARAMETER;

	/** Parameter name for {@link #codePatternSupport}. Used for resource selection. */
	public static final String CODE_EXCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + IncludeExcludeStepParameter.EXCLUDE_PATTERN_PARAMETER;

	/**
	 * Compiled into Ant pattern support on the first getCodePatternSupport() call, after
	 * parameters are injected.
	 */
	@StepParameterObject(namePrefix = CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> codePatternSupport
			= new IncludeExcludeStepParameter<>(IncludeExcludeAntPatternSupport::new);

	private static final String BRANCH_INCLUDE_EXCLUDE_PATTERN = "branch-";

	/**
	 * Parameter name for {@link #branchPatternSupport}. Used to select branches for main code.
	 */
	public static final String BRANCH_INCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + IncludeExcludeStepParameter.INCLUDE_PATTERN_PARAMETER;

	/**
	 * Parameter name for {@link #branchPatternSupport}. Used to select branches to exclude for main code.
	 */
	public static final String BRANCH_EXCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + IncludeExcludeStepParameter.EXCLUDE_PATTERN_PARAMETER;

	/**
	 * Branch names are matched with regular expressions, unlike the Ant patterns used for file
	 * paths.
	 */
	@StepParameterObject(namePrefix = BRANCH_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> branchPatternSupport
			= new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	private static final String TEST_CODE_INCLUDE_EXCLUDE_PATTERN = "test-code-";

	/** Parameter name for {@link #testCodePatternSupport}. Used for identifying test code, but not for resource selection */
	public static final String TEST_CODE_INCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + IncludeExcludeStepParameter.INCLUDE_PATTERN_PARAMETER;

	/** Parameter name for {@link #testCodePatternSupport}. Used for identifying test code, but not for resource selection. */
	public static final String TEST_CODE_EXCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + IncludeExcludeStepParameter.EXCLUDE_PATTERN_PARAMETER;

	/**
	 * Only marks files as test code; it does not decide which files are read.
	 */
	@StepParameterObject(namePrefix = TEST_CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> testCodePatternSupport
			= new IncludeExcludeStepParameter<>(IncludeExcludeAntPatternSupport::new);

	/**
	 * Identifier for the project area processed by the connector. Used for log
	 * messages.
	 */
	@StepParameter(CONNECTION_IDENTIFIER_PARAMETER)
	protected String connectionIdentifier;

	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return codePatternSupport.get();
	}

	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport.get();
	}

	public IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return testCodePatternSupport.get();
	}

	/**
	 * Creates a connection to the given repository.
	 */
	protected abstract IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor) throws RepositoryException;

	/** Concatenates the URI and the {@link #pathSuffix}. */
	protected static String concatenateUriAndPathSuffix(String uri, String pathSuffix) {
		// A null or empty suffix leaves the URI untouched.
		if (StringUtils.isEmpty(pathSuffix)) {
			return uri;
		}
		// path suffixes are expected to be relative paths, so a leading slash is
		// removed unless the URI ends with the scheme separator
		if (!uri.endsWith("://")) {
			pathSuffix = StringUtils.stripPrefix(pathSuffix, "/");
		}
		return StringUtils.ensureEndsWith(uri, "/") + pathSuffix;
	}

}
