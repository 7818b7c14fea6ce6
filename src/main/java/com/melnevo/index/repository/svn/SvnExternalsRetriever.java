package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.SVNExternal;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Helper class for retrieving externals definitions recursively.
 */
public class SvnExternalsRetriever extends SvnQueryTaskBase {

	/**
	 * Shared by all crawl tasks; only its warnings about unreadable paths and externals are
	 * emitted here.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** List of returned externals definitions. */
	private final List<SvnExternalTarget> externals = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Prefix under which the crawled repository paths appear in the working copy;
	 * convertToWorkingCopyPath joins it with the path relative to pathSuffix.
	 */
	private final String workingCopyPath;
	/**
	 * Repository path the crawl starts from; it is stripped from crawled paths and from external
	 * local paths so both become relative to this root.
	 */
	private final String pathSuffix;
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;
	/**
	 * Extra filter on working copy paths, checked in addition to the ant patterns both before
	 * descending and before collecting externals.
	 */
	protected final Predicate<String> canSubPathsBeIncluded;

	/**
	 * Private so that callers go through getExternalsRemote, which also waits for all forked tasks
	 * before the list is read.
	 */
	private SvnExternalsRetriever(String workingCopyPath, SVNRepository repository, String suffix,
								  long revision, SvnRepositoryExecutor repositoryExecutor,
								  IncludeExcludeAntPatternSupport externalsPatternSupport,
								  Predicate<String> canSubPathsBeIncluded) {
		super(repository, revision, repositoryExecutor);
		this.workingCopyPath = workingCopyPath;
		this.pathSuffix = suffix;
		this.externalsPatternSupport = externalsPatternSupport;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
	}

	/**
	 * Returns the externals defined on the given path, i.e. the externals for
	 * all directories in the given path, recursively if requested.
	 */
	public static List<SvnExternalTarget> getExternalsRemote(String workingCopyPath, SVNRepository repository,
															 String path, long revision, boolean recursive, SvnRepositoryExecutor repositoryExecutor,
															 IncludeExcludeAntPatternSupport externalsPatternSupport, Predicate<String> canSubPathsBeIncluded)
			throws SVNException {

		SvnExternalsRetriever retriever = new SvnExternalsRetriever(workingCopyPath, repository, path, revision,
				repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded);
		// MAX_VALUE means unlimited depth; each level down subtracts one, so it can never
		// underflow in practice.
		int recursionLevels = Integer.MAX_VALUE;

		if (!recursive) {
			// the external definitions are on the top-level of the folder itself
			recursionLevels = 0;
		}

		// Only seeds the first task; further directories are forked from inside running tasks, so
		// waitForTasks must also wait for futures added after it starts.
		retriever.crawlExternals(path, recursionLevels);
		retriever.waitForTasks();
		// The synchronized list itself is returned, not a copy; its order follows task completion
		// and is not deterministic.
		return retriever.externals;
	}

	/** Fork new task to crawl the given directory for- and recursively. */
	private void crawlExternals(String path, int recursionLevels) {
		// Trimming keeps child paths built as path + "/" + name free of double slashes and makes
		// the root path empty.
		String trimmedPath = SVNUtils.trimSlashes(path);
		// Every directory becomes its own task on the executor, which supplies the repository
		// session the task runs against.
		futures.add(repositoryExecutor.submit(repository -> crawlExternalsTask(repository, trimmedPath, recursionLevels), repository));
	}

	/**
	 * Crawls the given directory for externals. Tries to recursively call
	 * {@link #crawlExternals(String, int)} for all folders
	 * within the file list given by the {@link SVNRepository#getDir} result.
	 *
	 * @param recursionLevels the recursionLevel of the given parameter path. If
	 *                        the path points to a directory containing the external definitions, this
	 *                        paramter should be 0.
	 */
	private Void crawlExternalsTask(SVNRepository repository, String path, int recursionLevels)
			throws SVNException {
		// getDir fills this list and props as out-parameters; DIRENT_KIND fetches only the node
		// kind, which is all the recursion needs.
		@SuppressWarnings("unchecked") List<SVNDirEntry> files = new ArrayList<>();
		SVNProperties props = new SVNProperties();
		try {
			// A failure here is logged and the directory skipped, so a path that does not exist at
			// this revision yields no externals and no children, and the crawl still completes.
			repository.getDir(path, revision, props, SVNDirEntry.DIRENT_KIND, files);
		} catch (SVNException e) {
			LOGGER.warn("Found non existing external: " + path + " in "
					+ repository.getLocation().toDecodedString() + " for revision " + revision);
			return null;
		}

		// Externals are collected on every visited directory, including the one at depth zero,
		// before deciding whether to descend.
		processExternals(props.getStringValue(SVNProperty.EXTERNALS), path, repository);

		String workingCopyPath = convertToWorkingCopyPath(path);
		// Descends only when depth remains and both filters allow some sub-path of this directory;
		// otherwise the whole subtree is pruned.
		if (recursionLevels > 0 && externalsPatternSupport.canSubPathsBeIncluded(workingCopyPath) && canSubPathsBeIncluded.test(workingCopyPath)) {
			// repeat operation for all child directories
			for (SVNDirEntry file : files) {
				String filePath = file.getName();
				// At the repository root the path is empty, so child names are used unprefixed.
				if (!StringUtils.isEmpty(path)) {
					filePath = path + "/" + filePath;
				}
				// Files are skipped; svn:externals can only be set on directories.
				if (file.getKind() == SVNNodeKind.DIR) {
					crawlExternals(filePath, recursionLevels - 1);
				}
			}
		}

		return null;
	}

	/**
	 * Processes the svn:externals property value of the given path. If the value is not empty and the path is
	 * included, it calls {@link #parseExternals} to parse the value and collect the externals.
	 */
	private void processExternals(String externalsPropertyValue, String relativeExternalsRoot,
								  SVNRepository repository) throws SVNException {
		String workingCopyPath = convertToWorkingCopyPath(relativeExternalsRoot);
		// The crawl root maps to an empty working copy path, which is replaced by "." so the
		// include patterns have a path to match.
		if(workingCopyPath.isEmpty()) {
			workingCopyPath = ".";
		}

		// Unlike the descent check, this tests whether the directory itself is included, not
		// merely its sub-paths.
		if (!StringUtils.isEmpty(externalsPropertyValue) && externalsPatternSupport.isIncluded(workingCopyPath) && canSubPathsBeIncluded.test(workingCopyPath)) {
			// The containing directory's URL is the base for resolving relative external URLs such
			// as "../x" or "^/x".
			SVNURL containingUrl = repository.getLocation().appendPath(relativeExternalsRoot, false);
			try {
				parseExternals(containingUrl, externalsPropertyValue, repository);
			} catch (SVNException e) {
				// A malformed property only drops the externals of this directory; the crawl
				// continues.
				LOGGER.warn("Ignoring invalid svn:externals properties at " + containingUrl.toDecodedString() +
						" in revision " + revision + ".");
			}
		}
	}

	/**
	 * Example: with pathSuffix "trunk" and workingCopyPath "wc", "trunk/lib" becomes "wc/lib".
	 */
	private String convertToWorkingCopyPath(String relativePath) {
		String relative = StringUtils.stripPrefix(StringUtils.stripPrefix(relativePath, pathSuffix), "/");
		return UniformPathUtils.concatenate(workingCopyPath, relative);
	}

	/**
	 * Parses and interprets the syncExternals property content in the context of the given property-containing
	 * path.
	 */
	private void parseExternals(SVNURL propertyContainingUrl, String externalsProperty,
								SVNRepository repository) throws SVNException {
		// The first argument is left null; every entry of the property value is resolved on its
		// own, with retries.
		SVNExternal[] svnExternals = SVNExternal.parseExternals(null, externalsProperty);
		for (SVNExternal svnExternal : svnExternals) {
			// A failing external is retried and then skipped, so one unreachable external does not
			// drop the others from the same property.
			SVNUtils.runWithRetry(
					() -> parseExternal(svnExternal, propertyContainingUrl, repository),
					e -> LOGGER.warn("Had error while resolving external '" + svnExternal + "' in " + propertyContainingUrl + " at revision " + revision + ". Retrying to see if this is a temporary failure."),
					e -> LOGGER.warn("Had error while resolving external '" + svnExternal + "' in " + propertyContainingUrl + " at revision " + revision + ". Skipping external.")
			);
		}
	}

	private void parseExternal(SVNExternal svnExternal, SVNURL propertyContainingUrl, SVNRepository repository) throws SVNException {
		// Only look at the fix (peg) revision number, ignore the operative revision
		SVNURL resolvedUrl = svnExternal.resolveURL(repository.getLocation(), propertyContainingUrl);
		// Removing the crawl root URL turns the external's location into a path relative to that
		// root, e.g. ".../trunk/a/ext" becomes "/a/ext".
		String localPath = UniformPathUtils.concatenate(propertyContainingUrl.toString(), svnExternal.getPath())
				.replace(repository.getLocation().appendPath(pathSuffix, false).toDecodedString(), "");
		// The external may live in a different repository, so its root is queried through a new
		// session that reuses this session's credentials.
		String externalRootUrl = getRepositoryRootUrl(repository.getAuthenticationManager(), resolvedUrl);
		String repositoryPath = resolvedUrl.toString().replace(externalRootUrl, "");
		long fixRevision = svnExternal.getPegRevision().getNumber();
		// A negative peg number is treated as no fixed revision and stored as 0.
		if (fixRevision < 0) {
			fixRevision = 0;
		}

		externals.add(new SvnExternalTarget(localPath, externalRootUrl, repositoryPath, fixRevision));
	}

	private static String getRepositoryRootUrl(ISVNAuthenticationManager authenticationManager,
											   SVNURL repoUrl) throws SVNException {
		// Opens a short-lived session; if determining the root throws, closeSession is not
		// reached.
		SVNRepository repository = SVNUtils.createRepository(repoUrl, null, null);
		repository.setAuthenticationManager(authenticationManager);
		String repoRoot = SVNUtils.determineRepositoryRoot(repository, true).toDecodedString();
		repository.closeSession();
		return repoRoot;
	}

}
