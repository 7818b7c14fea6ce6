package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.shared.RepositoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/** Helper to crawl a Subversion repository and add matching paths to an index. */
class SvnCrawlHelper extends SvnQueryTaskBase {

    /**
     * Paths are collected from several executor tasks at once, hence the synchronized set.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** A function to determine if a given path should be considered by the crawl. */
    private final PredicateWithException<String, RepositoryException> isPathIncluded;

    /**
     * Predicate that is true if the provided path may contain sub-paths to be
     * included.
     */
    private final Predicate<String> canSubPathsBeIncluded;

    /** Collects all paths that are added to the index. */
    final Set<String> paths = Collections.synchronizedSet(new HashSet<>());

    /** Constructor. */
    public SvnCrawlHelper(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor,
            PredicateWithException<String, RepositoryException> isPathIncluded,
            Predicate<String> canSubPathsBeIncluded) {
        super(repository, revision, repositoryExecutor);
        this.isPathIncluded = isPathIncluded;
        this.canSubPathsBeIncluded = canSubPathsBeIncluded;
    }

    /** Starts the crawl at the given path. */
    public void crawl(String basePath) {
        // Normalize path to ensure that we have no leading or trailing slashes that could
        // break the crawl
        String trimmedBasePath = SVNUtils.trimSlashes(basePath);
        // Each directory becomes its own task queued in the shared futures, so the crawl spreads
        // out in parallel rather than going depth first on one thread.
        futures.add(repositoryExecutor.submit(
                repository -> crawlTask(repository, trimmedBasePath), repository));
    }

    /**
     * Task crawling a single sub-folder and calling recursion for sub-sub-folders if
     * required.
     */
    private Void crawlTask(SVNRepository repository, String basePath) throws SVNException {
        // Transient errors are logged and retried; fatal ones are only logged, so that subtree is
        // then missing from the result.
        SVNUtils.runWithRetry(() -> crawlTaskInternal(repository, basePath),
                (e) -> LOGGER.warn("Had error during crawl in " + basePath + " at revision " + revision + " in "
                        + repository.getLocation().toDecodedString() + ": " + e.getMessage() + ". Performing retry!",
                        e),
                // we do not retry on fatal exceptions
                (fatalException) -> LOGGER.error("Had fatal error during crawl in " + basePath + " at revision "
                        + revision + " in " + repository.getLocation().toDecodedString() + ": "
                        + fatalException.getMessage(), fatalException));
        return null;
    }

    private void crawlTaskInternal(SVNRepository repository, String basePath) throws SVNException {
        List<SVNDirEntry> entries = new ArrayList<>();
        // Depth 1 lists only direct children; subdirectories are crawled by their own tasks.
        repository.getDir(basePath, revision, null, 1, entries);

        for (SVNDirEntry entry : entries) {
            String path = entry.getName();
            // An empty base path means the root, where no leading slash may be added.
            if (!StringUtils.isEmpty(basePath)) {
                path = basePath + "/" + path;
            }
            // Directories whose subpaths can never match are skipped entirely. Other node kinds
            // are ignored.
            if (entry.getKind() == SVNNodeKind.DIR && canSubPathsBeIncluded.test(path)) {
                // Recurse into sub dirs (breadth first)
                crawl(path);
            } else if (entry.getKind() == SVNNodeKind.FILE) {
                crawlFileEntry(entry, repository);
            }
        }
    }

    private void crawlFileEntry(SVNDirEntry entry, SVNRepository repository) throws SVNException {
        // Turns the entry URL into a path relative to the repository location, e.g. location
        // ".../svn/repo/proj" and URL ".../svn/repo/proj/a/B.java" give "/a/B.java".
        String relativePath = entry.getURL().toDecodedString().substring(
                SVNUtils.getSVNRepositoryLocation(repository).length());
        // the following code is needed if externals point to a server folder inside the already crawled root
        // but in this case the relative path will still point to the external to avoid confusion we fix this here
        String svnBasePath = StringUtils.stripPrefix(SVNUtils.getSVNRepositoryLocation(repository),
                SVNUtils.determineRepositoryRoot(repository, false).toDecodedString() + "/");
        // Removes the location's offset below the repository root, which is still present when an
        // external points inside the crawled root.
        relativePath = StringUtils.stripPrefix(relativePath, svnBasePath);

		try {
			if (isPathIncluded.test(relativePath)) {
				paths.add(relativePath);
			}
		} catch (RepositoryException e) {
			// Wrapped so it fits the SVNException signature that the retry wrapper handles.
			throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, e);
		}
	}
}
