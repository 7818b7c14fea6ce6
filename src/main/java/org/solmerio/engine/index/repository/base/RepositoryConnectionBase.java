package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connections. Provides utilities for handling
 * start/end dates/revisions and include/exclude patterns.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/**
	 * When false, only the default branch is considered, whatever the branch patterns say.
	 */
	protected final boolean branchingEnabled;

	/** files to consider */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** files to treat as test code */
	protected final IncludeExcludeAntPatternSupport testCodePatternSupport;

	/**
	 * Regex patterns selecting branches; only consulted when branching is enabled.
	 */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/** start date of considered time range */
	protected final String startDateOrRevision;

	/** end date of considered time range */
	protected final String endDateOrRevision;

	/** identifier for this connection, used for log messages */
	protected final String connectionIdentifier;

	/** name of the default branch */
	protected final String defaultBranchName;

	/**
	 *
	 * @param connectionIdentifier    identifier for this connection, used for log messages
	 * @param defaultBranchName       name of the default branch
	 * @param codePatternSupport      files to consider
	 * @param testCodePatternSupport  files to treat as test code
	 * @param startDateOrRevision     start date of considered time range
	 * @param endDateOrRevision       end date of considered time range
	 * @param branchingEnabled        whether branching is generally enabled
	 * @param branchPatternSupport    branches to consider
	 */
	protected RepositoryConnectionBase(
			String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {
		// Both identifiers are mandatory; an empty value fails the assertion here, not later
		// during use.
		CCSMAssert.isFalse(StringUtils.isEmpty(connectionIdentifier), "connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(defaultBranchName), "default branch name must not be empty");
		this.defaultBranchName = defaultBranchName;
		this.connectionIdentifier = connectionIdentifier;
		this.codePatternSupport = codePatternSupport;
		this.testCodePatternSupport = testCodePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	@Override
	public boolean isIncluded(String path) {
		// A file counts only if the code patterns include it and its language, taken from the file
		// extension, is licensed.
		ELanguage language = ELanguage.fromFileExtension(path);
		return codePatternSupport.isIncluded(path)
				&& LicenseManager.getInstance().isLicensed(language);
	}

	@Override
	public boolean isTestCode(String path) {
		// With no test-code include patterns nothing is test code, even if the pattern support
		// would include every path when its include list is empty.
		return !testCodePatternSupport.getIncludePatterns().isEmpty()
				&& testCodePatternSupport.isIncluded(path);
	}

	@Override
	public final boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		// Final, so subclasses only customize node expansion. Live branches are recomputed from
		// all nodes only when the expansion actually changed something.
		CommitTreeExpansionResult expansionResult = expandCommitTreeNodes(commitTree);

		if (expansionResult.performedActualWork) {
			updateLiveBranches(commitTree);
		}

		return expansionResult.fullyExpanded;
	}

	protected boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		return true;
	}

	/**
	 * Add new {@link ICommitTreeNode}s on the commit tree, up to
	 * the commit represented by {@link #endDateOrRevision}.
	 *
	 * @return whether the tree was fully expanded to the end and whether any work was done.
	 */
	protected abstract CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException;

	/**
	 * Live branches are all branch names that occur on any node of the tree. This walks every
	 * node.
	 */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(commitTree.getAllNodes()
				.stream()
				.map(node -> node.getRevision().getBranchName())
				.collect(Collectors.toSet())
		);
	}

	/**
	 * Converts a date string to the corresponding commit tree timestamp or revision to timestamp
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultValue) throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForDate);
	}

	/**
	 * Converts a date string to the corresponding commit tree timestamp or revision to timestamp,
	 * marking the end of a day.
	 */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultValue) throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForEndDate);
	}

	/**
	 * Order matters: empty input gives the default, then the date parse is tried, then revision
	 * lookup, and finally the default again. A string that parses as a date is never treated as a
	 * revision.
	 */
	private long getTimestamp(String dateOrRevision, long defaultValue, Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {
		if (StringUtils.isEmpty(dateOrRevision)) {
			return defaultValue;
		}
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if (optionalDate.isPresent()) {
			return optionalDate.get();
		}
		return convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue);
	}

	/**
	 * By default no revision is known, so any value that is not a date falls back to the default.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return Optional.empty();
	}

	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	@Override
	public void close() throws RepositoryException {
		// do nothing by default.
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// One call per path; the results are in the same order as paths.
		List<byte[]> result = new ArrayList<>(paths.size());
		for (String path : paths) {
			result.add(getContent(path, revision));
		}
		return result;
	}

	/**
	 * Gets the content for this path and revision.
	 * Subclasses must override either this method or {@link #getContent(List, CommitTreeRevision)}.
	 *
	 * @throws UnsupportedOperationException if the subclass neither overrides the list or this method
	 */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Reached only if a subclass overrides neither variant.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Null-safe comparison; a null branch name never matches the default branch.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		if (!branchingEnabled) {
			// without branching, only the default branch is included
			return isDefaultBranch;
		}
		// The default branch does not need to match an include pattern; only an explicit exclusion
		// removes it.
		if (isDefaultBranch) {
			/* always include default branch unless explicitly excluded */
			return !branchPatternSupport.isExplicitlyExcluded(branchName);
		}
		return isBranchNameIncluded(branchName);
	}

	protected boolean isBranchNameIncluded(String branchName) {
		return branchPatternSupport.isIncluded(branchName);
	}

}
