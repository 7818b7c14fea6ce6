package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.repository.RepositoryChangeSet;

import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An {@link IRepositoryConnection} provides access to a repository of any type.
 * <p>
 * Note that Jira browsing uses a lot of the functionality of Jira repositories to save code from the same
 * repository. As a consequence, we cannot easily differentiate between jira-browsing only repositories and
 * jira-retrieving repositories behind the facade of {@link IChangeRetrieverRepositoryConnection}. Some
 * code may throw {@link UnsupportedOperationException}s if accessed from a repository only configured for Jira
 * browsing.
 */
public interface IRepositoryConnection extends IChangeSynchronizerRepositoryConnection, IChangeRetrieverRepositoryConnection {

	/** Placeholder value to indicate that an indexing timestamp is invalid */
	public static final long INVALID_TIMESTAMP = -1;

	/**
	 * Returns a description of the location of this repository.
	 */
	public String getLocationDescription() throws RepositoryException;

	/**
	 * Returns a {@link RepositoryChangeSet} describing all changes in this repository between the given base
	 * revision and the current revision. The current point in time is also provided, to deterministically
	 * retrieve the same changes in case of repeated or reentrant calls up to milliseconds. If the given base
	 * revision is not an ancestor of the current revision, this method throws a {@link RepositoryException} to
	 * indicate that a rollback of the repository needs to be performed.
	 *
	 * @param baseRevision      the base revision from which on all the changes shall be assembled.
	 * @param timestamp         the timestamp (in milliseconds of universal time) to use to deterministically
	 *                          retrieve changes between exactly and consistently. All changes introduced after that
	 *                          timestamp will be ignored.
	 * @param currentRevision   the revision up to which all the changes shall be assembles.
	 * @return the change set, or <code>null</code> if the current revision did not change the contents of any
	 * indexable resource
	 * @throws RepositoryException if this repository cannot be used any more and a rollback is needed.
	 */
	@Nullable
	public RepositoryChangeSet getChangeSet(CommitTreeRevision baseRevision, long timestamp,
			CommitTreeRevision currentRevision) throws RepositoryException;

	/**
	 * Crawls the repository at given revision and returns the list of text file paths. These paths are normalized
	 * to Unix style (i.e. slashes are used as separators).
	 */
	public Set<String> crawl(CommitTreeRevision revisionIdentifier) throws RepositoryException;

	/**
	 * Returns textual content of requested file paths at commit time. The stream must be closed.
	 *
	 * Content of files not included is null.
	 */
	public IStreamWithException<byte @Nullable [], RepositoryException> getContent(List<String> uniformPaths,
			CommitTreeRevision commitTreeRevision, CommitDescriptor commit) throws RepositoryException;

	/**
	 * Returns <code>true</code> if the given path is included by this repository connection.
	 */
	public boolean isIncluded(String uniformPathWithoutServerUrl);

	/**
	 * Returns <code>true</code> if the repository evaluates the given path as test code.
	 */
	public boolean isTestCode(String uniformPath);

	/**
	 * Returns the {@link CommitInformation} for the given {@link CommitTreeRevision}.
	 */
	public CommitInformation getCommitInformation(CommitTreeRevision commitTreeRevision) throws RepositoryException;

	/**
	 * If <code>true</code>, then the server may load content from memory or disk to speed up the retrieval and analysis.
	 * Some repositories are not good at retrieving concrete content, but only in real-time streaming mode. These
	 * repositories (e.g. Git) should return false in this method to avoid OOMs.
	 */
	public default boolean shouldCacheContent() {
		// Content is streamed rather than cached unless a connector opts in.
		return false;
	}

	/**
	 * Connectors should override this and normalize the given {@link CommitTreeRevision} so that their uniqueness
	 * can be ensured in places like the Store where commit tree revisions may map to directories.
	 *
	 * <p>This method supports caching data on disk by String representation of revision to avoid fetching.</p>
	 */
	public default String getRevisionIdentifier(CommitTreeRevision revision) {
		// The default uses the revision's string form as its identifier; connectors that need
		// uniqueness in the store override this with a normalized form.
		return revision.toString();
	}

	/**
	 * Returns whether fork information should be inherited.
	 */
	public boolean shouldInheritForkInformation();

	/**
	 * The polling interval of the underlying repository connection, i.e. the time until repository should be checked
	 * for changes even if no trigger requests it.
	 */
	public Duration getPollingInterval();

	/**
	 * Whether the repository connection supports skipping commits. Skipping commits is only allowed in SCM repositories
	 * for which all of the following conditions is true:
	 * <ol>
	 * <li>In real-life projects commits are always integrated in a linear order on the repository's default branch,
	 * so skipping a few commits in the midst of the default branch's linear history is expected to just work</li>
	 * <li>The repository makes it hard/impossible to rollback the project head all the way to the skipped commit,
	 * e.g. because more than 50 commits have been created after that</li>
	 * <li>All interesting development work is either integrated into the default branch somehow, or there is
	 * little risk that any branch will be forgotten that we should still analyze</li>
	 * </ol>
	 * For SCM repositories where these conditions do not hold, the repository connector should ensure that
	 * {@link MaliciousRepositoryException} is thrown instead of skipping any commits. If that is not possible,
	 * it should override this method to return false. This results in NotSkippableMaliciousRepositoryException
	 * being thrown instead of skipping commits, to ensure that reentry to problematic commits works even after
	 * 50 following commits.
	 */
	public boolean supportsSkipping();

	/**
	 * For Git repositories, this method can return <tt>false</tt> to indicate that although a file is included during fork analysis/merge,
	 * it does not actually exist after the merge. Melnevo will ignore these files while updating a fork with
	 * the main branch progress. All other repository types return <tt>true</tt> by default.
	 */
	public default boolean fileExistsAfterForkMerge(UniformPath path,
			CommitTreeRevision mainBranchCommitTreeRevision, @NonNull
			EChangeEntryOrigin changeEntryOrigin, ERepositoryChangeType changeType) {
		// Returning true means every file included in a fork merge is treated as existing; only
		// connectors that can tell otherwise override this.
		return true;
	}

	/**
	 * Whether we're connected to a hosted/ hidden element connector. Only affects csv repositories.
	 */
	public boolean isHiddenElementConnector();

}
