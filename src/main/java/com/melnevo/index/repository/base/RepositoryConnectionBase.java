package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Base class for repository connections that implements common logic. */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** The author identifier that should be used when committing changes to Melnevo (e.g. merges). */
	public static final String MELNEVO_COMMIT_AUTHOR = "Melnevo";

	/** The parameters of the repository connector defined by the user. */
	protected final RepositoryConnectorBaseParameterStep baseParameters;

	/**
	 * Fails fast when the connection identifier or default branch name is empty, since later
	 * lookups and branch checks depend on both.
	 */
	protected RepositoryConnectionBase(RepositoryConnectorBaseParameterStep baseParameters) {
		this.baseParameters = baseParameters;

		CCSMAssert.isFalse(StringUtils.isEmpty(baseParameters.getConnectionIdentifier()),
				"connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(baseParameters.getDefaultBranchName()),
				"default branch name must not be empty");
	}

	@Override
	public boolean isIncluded(String path) {
		return getCodePatternSupport().isIncluded(path);
	}

	@Override
	public boolean isTestCode(String path) {
		// With no include patterns, nothing counts as test code. This guard is needed because the
		// pattern support would otherwise treat every path as included.
		return (!getTestCodePatternSupport().getIncludePatterns().isEmpty()
				&& getTestCodePatternSupport().isIncluded(path));
	}

	/**
	 * Expands the commit tree to include all commits added since the last call to this method. If nodes were added,
	 * the live branches of the commit tree are updated.
	 *
	 * @return information about the additions to the {@link IChangeRetrieverCommitTree}.
	 */
	@Override
	public final CommitTreeExpansionResult expandCommitTree(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException, StorageException {

		// Live branches are recomputed only when the expansion added nodes, which avoids rewriting
		// them on every poll with no new commits.
		CommitTreeExpansionResult expansionResult = expandCommitTreeNodes(commitTree);

		if (!expansionResult.addedNodes.isEmpty()) {
			updateLiveBranches(commitTree);
		}

		return expansionResult;
	}

	protected abstract CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException, RescheduleRequestedException;

	/** Sets the live branch names of the given commit tree to the branch names of all its nodes. */
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) throws StorageException {
		// Every branch name seen on any node becomes live; duplicates collapse in the set.
		commitTree.setLiveBranchNames(commitTree.getAllNodes()
				.stream()
				.map(node -> node.getRevision().getBranchName())
				.collect(Collectors.toSet()));
	}

	protected Instant getInstantForStartDateOrRevision(String dateOrRevision, long defaultValue)
			throws RepositoryException {
		return getInstant(dateOrRevision, defaultValue, ConnectorUtils::getTimestampForDate);
	}

	protected Instant getInstantForEndDateOrRevision(String dateOrRevision) throws RepositoryException {
		// Without an end date or revision, the end is open: Long.MAX_VALUE milliseconds since the
		// epoch.
		return getInstant(dateOrRevision, Long.MAX_VALUE, ConnectorUtils::getTimestampForEndDate);
	}

	/**
	 * Resolution order: empty input gives the default, then a date is tried, then a revision, and
	 * finally the default again. Example: "2020-01-01" as a date gives its timestamp. A revision
	 * that convertRevisionToTimestamp cannot map falls back to the default.
	 */
	private Instant getInstant(String dateOrRevision, long defaultValue,
			Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {

		if (StringUtils.isEmpty(dateOrRevision)) {
			return Instant.ofEpochMilli(defaultValue);
		}

		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if (optionalDate.isPresent()) {
			return Instant.ofEpochMilli(optionalDate.get());
		}

		return Instant.ofEpochMilli(convertRevisionToTimestamp(dateOrRevision)
				.orElse(defaultValue));
	}

	/**
	 * Converts a revision into a timestamp. For repository connectors not using timestamps as revisions, this method
	 * should be overridden. However, not implementing it is not fatal, it will only lead to some limitations in
	 * Melnevo's UI.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// The default knows no mapping, so revisions given as start or end always fall back to the
		// default value.
		return Optional.empty();
	}

	@Override
	public String getConnectionIdentifier() {
		return baseParameters.getConnectionIdentifier();
	}

	@Override
	public void close() throws RepositoryException {
		// nothing to do here
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths,
			CommitTreeRevision revision, CommitDescriptor commit) throws RepositoryException {
		// Fetches each path with the single-path getContent, so subclasses only need to override
		// that method.
		return IStreamWithException.of(IStreamSource.ofIterable(paths, RepositoryException.class))
				.map(path -> getContent(path, revision));
	}

	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// we cannot make this implementation abstract because we do not want to force callers to overwrite this
		// method but then they would always have to overwrite getContent(List<String> paths, CommitTreeRevision
		// revision).
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDefaultBranchName() {
		return baseParameters.getDefaultBranchName();
	}

	/**
	 * Returns whether the given branch should be analyzed. Without branching, only the default branch is. With
	 * branching, the default branch is unless explicitly excluded, and other branches follow the branch patterns.
	 */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Without branching, only the default branch counts. With branching, the default branch is
		// in unless explicitly excluded, even if no include pattern matches it.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		if (!isBranchingEnabled()) {
			return isDefaultBranch;
		}
		if (isDefaultBranch) {
			return !getBranchPatternSupport().isExplicitlyExcluded(branchName);
		}
		return isBranchNameIncluded(branchName);
	}

	protected boolean isBranchNameIncluded(String branchName) {
		return getBranchPatternSupport().isIncluded(branchName);
	}

	@Override
	public boolean shouldInheritForkInformation() {
		return false;
	}

	public @Nullable String getStartDateOrRevision() throws RepositoryException {
		return baseParameters.getStartDateOrRevision();
	}

	public @Nullable String getEndDateOrRevision() throws RepositoryException {
		return baseParameters.getEndDateOrRevision();
	}

	public boolean isBranchingEnabled() {
		return baseParameters.isBranchingEnabled();
	}

	protected IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return baseParameters.getCodePatternSupport();
	}

	protected IncludeExcludePatternSupportBase getTestCodePatternSupport() {
		return baseParameters.getTestCodePatternSupport();
	}

	protected IncludeExcludeRegexSupport getBranchPatternSupport() {
		return baseParameters.getBranchPatternSupport();
	}

	@Override
	public Duration getPollingInterval() {
		return baseParameters.getPollingInterval();
	}

	@Override
	public boolean isHiddenElementConnector() {
		return baseParameters.isHiddenElementConnector();
	}

	@Override
	public StringTransformation getBranchTransformations() {
		return baseParameters.getBranchTransformations();
	}
}
