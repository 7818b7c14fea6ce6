package com.melnevo.index.repository.svn;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * The view of an {@link SVNRepositoryConnection} on a Subversion repository: reads the log into
 * {@link SvnChangeEntry}s (which are also stored in the {@link SvnLogCacheIndex}), crawls and reads files. All paths
 * are relative to the configured repository location (e.g. {@code trunk/src/A.java}); revisions are composite
 * revisions (see {@link SvnChangeEntry#getCompositeRevision()}).
 */
public interface ISvnRepositoryView extends Closeable {

	/**
	 * Returns the repository root that the main repository's entries are stored under, i.e. the root part of the
	 * composite revisions of main repository commits.
	 */
	String getMainRepositoryRoot() throws RepositoryException;

	/**
	 * Returns the next log entries, ordered by timestamp, that were committed at or after both given timestamps. At
	 * most {@code maximumChunkSize} entries are returned; fewer entries mean that the log was read up to the head. The
	 * entries are also inserted into the log cache.
	 */
	List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException;

	/** Returns a client manager using the authentication of the main repository. */
	SVNClientManager getClientManager();

	/** Returns the cached log entry of the given composite revision, or {@code null} if it is not cached. */
	@Nullable
	SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException;

	/** Returns the included file paths below the given path at the given composite revision. */
	Set<String> crawl(String path, String compositeRevision) throws RepositoryException;

	/**
	 * Returns the contents of the given paths at the given composite revision, in the order of the paths.
	 */
	List<byte @Nullable []> getContent(List<String> paths, String compositeRevision) throws RepositoryException;

	/** Returns the timestamp of the first commit of the given path, or -1 if it cannot be determined. */
	long getFirstCommitTimestamp(String path);

	/** Returns the names of the directories directly below the given path at the head revision. */
	List<String> listDirectories(String path) throws RepositoryException;
}
