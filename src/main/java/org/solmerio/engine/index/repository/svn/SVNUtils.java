package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import com.melnevo.core.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.ISVNSession;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc2.SvnList;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;

/** Utility methods used for connecting and working with a SVN repository. */
public class SVNUtils {

	/** Number of retries for SVNExceptions */
	private static final int MAX_RETRIES = 3;

	/** Time to wait until next retry after a SVNException */
	private static final int RETRY_DELAY_SECONDS = 10;

	/** Dummy constant to emulate unlimited revisions. */
	public static final long UNLIMITED = Long.MAX_VALUE - 2;

	/**
	 * The standard convention name for the Trunk (in SVN) or master branch (in
	 * Git).
	 */
	public static final String TRUNK_DIR_NAME = "trunk";

	/** Maximum number of entries kept in {@link #ROOT_REPOSITORY_CACHE}. */
	private static final int ROOT_REPOSITORY_CACHE_SIZE = 200;

	/**
	 * Cache of repository roots, keyed by repository location and authentication manager. The
	 * least recently accessed entry is evicted once the cache grows too large.
	 */
	private static Map<String, SVNURL> ROOT_REPOSITORY_CACHE = Collections
			.synchronizedMap(new LinkedHashMap<String, SVNURL>(400, 0.6F, true) {
				// With access order set to true, eviction removes the entry that was accessed
				// least recently, which bounds the cache at 200 entries.
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, SVNURL> eldest) {
					return size() > ROOT_REPOSITORY_CACHE_SIZE;
				}
			});

	/** Initialize supported protocols for the svn repository. */
	private static void initializeProtocols() {
		// initialize DAV-based repositories (http:// and https://)
		DAVRepositoryFactory.setup();
		// initialize internal SVN protocol (svn:// and svn+ssh://)
		SVNRepositoryFactoryImpl.setup();
		// initialize local (file://) protocol
		FSRepositoryFactory.setup();
	}

	/**
	 * Creates a SVN repository via the url with authentication using the
	 * provided credentials.
	 */
	public static SVNRepository createRepository(SVNURL url, String username, String password) throws SVNException {
		// Registration runs on every call so that http, https, svn and file URLs all resolve
		// before create().
		initializeProtocols();

		SVNRepository repository = SVNRepositoryFactory.create(url, ISVNSession.KEEP_ALIVE);

		File defaultConfigurationDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
		ISVNAuthenticationManager authManager;
		if (username != null) {
			authManager = SVNWCUtil.createDefaultAuthenticationManager(defaultConfigurationDirectory, username,
					password == null ? new char[0] : password.toCharArray(), false);
		} else {
			// Anonymous access still needs a non-null password array.
			authManager = SVNWCUtil.createDefaultAuthenticationManager(defaultConfigurationDirectory, null, new char[0],
					false);
		}

		repository.setAuthenticationManager(authManager);

		return repository;
	}

	/**
	 * Creates a SVN repository via the url with authentication using the
	 * provided credentials.
	 */
	public static SVNRepository createRepository(String url, String username, String password) throws SVNException {

		return createRepository(SVNURL.parseURIEncoded(url), username, password);
	}

	/** Determines whether the change entry targeted a file. */
	public static boolean isFile(SVNLogEntryPath changeEntry, long revision, SVNRepository repository) {
		SVNNodeKind nodeKind = changeEntry.getKind();
		// UNKNOWN kinds cost a server round trip through checkPath to decide.
		return nodeKind == SVNNodeKind.FILE
				|| nodeKind == SVNNodeKind.UNKNOWN && fileExists(changeEntry.getPath(), revision, repository);
	}

	/**
	 * Determines whether a file exists at a given revision.
	 *
	 * @param revision use -1 for the latest revision
	 */
	public static boolean fileExists(String file, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(file, revision) == SVNNodeKind.FILE;
		} catch (SVNException e) {
			// Any SVN error, including network failure, reads as "not a file".
			return false;
		}
	}

	/**
	 * Determines whether a directory exists at a given revision.
	 *
	 * @param revision use -1 for the latest revision
	 */
	public static boolean directoryExists(String folder, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(folder, revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/** Determines whether the change entry targeted a directory. */
	public static boolean isDirectory(SVNLogEntryPath changeEntry, long revision, SVNRepository repository) {
		try {
			SVNNodeKind nodeKind = changeEntry.getKind();
			return nodeKind == SVNNodeKind.DIR
					|| nodeKind == SVNNodeKind.UNKNOWN
					&& repository.checkPath(changeEntry.getPath(), revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/** Returns the location string (url) suffixed by a slash. */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		return repository.getLocation().toDecodedString() + "/";
	}

	/** Returns the binary content of a given file at the given revision. */
	public static byte[] getBinaryContent(String file, long revision, SVNRepository repository) throws SVNException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			repository.getFile(file, revision, null, baos);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssertionError("Can never happen, as we are in memory!", e);
		}
	}

	/**
	 * Returns the revision before or at that time the timestamp was committed.
	 * Returns 0 if the timestamp is before the first revision.
	 */
	public static long getRevisionForTimestamp(SVNRepository repository, long timestamp) throws SVNException {
		// The +1 includes a commit made exactly at the timestamp; the result is then checked
		// against the commit date, because the revision returned may still be later.
		long revision = repository.getDatedRevision(new Date(timestamp + 1));
		// Zero means the timestamp lies before the first commit.
		if (revision == 0) {
			return 0;
		}

		Collection<SVNLogEntry> logEntries;
		try {
			logEntries = repository.log(null, null, revision, revision, false, false);
		} catch (SVNException e) {
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
				// the error happens when we get a revision number from
				// getDatedRevision() that does not exist in the log. It is
				// unclear why this happens, but it seems sufficiently
				// frequent. As revision doesn't exactly match timestamp, it
				// cannot be taken literally. Thus the correct revision should
				// be the preceding revision for which a log is queried. Thus,
				// we just return revision and the next request will query the
				// predecessor's log. This happens when the requested timestamp
				// was no longer committed but that fact is not visible in the
				// API. Unfortunately, the revision returned by getDatedRevision
				// is then not the previous one but the one that actually
				// committed the end timestamp.
				return revision;
			}
			throw e;
		}

		if (logEntries.isEmpty()) {
			// as above, we don't know how this can happen...
			return revision;
		}

		CCSMAssert.isTrue(logEntries.size() == 1,
				"Expected exactly one log entry for returned revision " + revision + " Entries: " + logEntries);
		SVNLogEntry logEntry = CollectionUtils.getAny(logEntries);
		// A commit at or before the timestamp is accepted; if it is later, the preceding revision
		// is returned.
		if (logEntry.getDate() == null || logEntry.getDate().getTime() <= timestamp) {
			return revision;
		}

		return revision - 1;
	}

	/**
	 * Converts a revision to a timestamp on a given url.
	 *
	 * @return the corresponding timestamp or {@link Optional#empty()} if
	 *         <code>revision</code> is empty or "0"
	 * @throws RepositoryException
	 *             if the revision number cannot be parsed as integer, or if no
	 *             date is set on the revision
	 */
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {
		if (StringUtils.isEmpty(revision) || revision.equals("0")) {
			return Optional.empty();
		}

		try {
			long integerRevision = Long.parseLong(revision);
			Optional<SVNLogEntry> firstLogEntryByRevision = getFirstLogEntryByRevision(repository, integerRevision);
			if (firstLogEntryByRevision.filter(entry -> entry.getDate() == null).isPresent()) {
				throw new RepositoryException("No date set on revision " + revision + " on repository "
						+ repository.getLocation().toDecodedString());
			}

			Optional<Long> timestamp = firstLogEntryByRevision.map(entry -> entry.getDate().getTime());
			if (!timestamp.isPresent()) {
				throw new RepositoryException(
						"Invalid revision " + integerRevision + " provided for URL "
								+ repository.getLocation().toDecodedString());
			}

			return timestamp;
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision number: " + revision);
		} catch (SVNException e) {
			throw new RepositoryException("Invalid revision number: " + revision, e);
		}
	}

	/**
	 * Find the first logEntry existing on the svn repository starting from startTimestamp.
	 *
	 * @param repository     the repository to retrieve the logEntry from
	 * @param startTimestamp the timestamp where to start the log retrieval
	 * @return the first SVNLogEntry that is available
	 * @throws RepositoryException if no log entry can be found or the repository cannot be accessed
	 */
	public static Optional<SVNLogEntry> getFirstLogEntry(SVNRepository repository, long startTimestamp)
			throws RepositoryException {
		try {
			// Revision 0 carries no log entry, so the search starts at revision 1 at the earliest.
			long startRevision = Math.max(1, getRevisionForTimestamp(repository, startTimestamp));
			return getFirstLogEntryByRevision(repository, startRevision);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the first logEntry existing on the SVN repository starting from startRevision. If the
	 * startRevision is non-existent, this method will find the first existing revision that is
	 * bigger than the specified startRevision.
	 * <br>
	 * Uses a binary search (with adaptive interval step size) to find the startRevision with the greatest
	 * likelihood (compared to starting with a stepwise walk) to find the first log entry.
	 *
	 * @param repository    the repository to retrieve the logEntry from
	 * @param startRevision the revision to start searching for log entries for
	 * @return the first SVNLogEntry that is available
	 * @throws SVNException with {@link SVNErrorCode#FS_NOT_FOUND} if there is no log entry for the
	 *                      startRevision or greater
	 */
	public static Optional<SVNLogEntry> getFirstLogEntryByRevision(SVNRepository repository, long startRevision)
			throws SVNException {

		// collection that is filled by the ISVNLogEntryHandler that is passed to the
		// SVNRepository.log method
		ArrayList<SVNLogEntry> entries = new ArrayList<>();

		long latestRevision = repository.getLatestRevision();
		long endRevision = latestRevision;

		// Narrows [startRevision, endRevision] and asks for only one entry per query. Example:
		// start 10 and latest 100 first query 10..100; if that fails with FS_NOT_FOUND, it next
		// queries 10..55.
		while (endRevision >= startRevision) {
			try {
				repository.log(new String[] { "" }, startRevision, endRevision, false, true, 1, new ISVNLogEntryHandler() {
					@Override
					public void handleLogEntry(SVNLogEntry logEntry) {
						entries.add(logEntry);
					}
				});
			} catch (SVNException e) {
				SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
				if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
					// no log available in this interval try another revision in binary search style
					latestRevision = endRevision;
					// The min with endRevision - 1 guarantees progress even when the interval is
					// only one revision wide.
					endRevision = Math.min(endRevision - 1, startRevision + (endRevision - startRevision) / 2);
					continue;
				} else {
					throw e;
				}
			}
			if (entries.isEmpty()) {

				// there is no log entry in this interval try other revisions outside of it
				startRevision = endRevision + 1;
				endRevision = Math.min(endRevision + 1, endRevision + (latestRevision - endRevision) / 2);
			} else {
				return Optional.of(entries.get(0));
			}
		}
		// Reached only once the interval is exhausted with no entry found.
		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND));
	}


	/**
	 * Runs a runnable that uses the SVN repository and attempts it up to three
	 * times on error. On a fatal error or after the last attempt, the failure is
	 * passed to the fatal handler.
	 */
	public static void runWithRetry(ISvnRunnable runnable, Consumer<SVNException> warningHandler,
			CollectionUtils.ConsumerWithException<SVNException, SVNException> fatalHandler) throws SVNException {
		int retriesLeft = MAX_RETRIES;
		while (retriesLeft > 0) {
			// Decrementing before the attempt makes MAX_RETRIES the total number of attempts (3),
			// not the number of retries.
			--retriesLeft;
			try {
				runnable.run();
				return;
			} catch (SVNException e) {
				// After fatalHandler runs, the method returns normally unless the handler throws.
				if (SVNUtils.isFatal(e) || retriesLeft <= 0) {
					fatalHandler.accept(e);
					return;
				} else {
					warningHandler.accept(e);
					// Waits 10 seconds between attempts; no wait happens after the final attempt.
					ThreadUtils.sleep(RETRY_DELAY_SECONDS * 1000);
				}
			}
		}
	}

	/**
	 * Lets implementers throw {@link SVNException}s. Abbreviates the signature of {@link
	 * Runnable}.
	 */
	@FunctionalInterface
	public static interface ISvnRunnable {
		/** See {@link Runnable}. */
		void run() throws SVNException;
	}

	/**
	 * Returns whether a {@link SVNException} is fatal and requires to abort further attempts to
	 * repeat the failing action. If not, the failing action will be attempted at least once more.
	 *
	 * <p>
	 * Only {@link SVNErrorCode#FS_NOT_FOUND} errors are treated as fatal.
	 */
	private static boolean isFatal(SVNException e) {
		SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
		return errorCode == SVNErrorCode.FS_NOT_FOUND;
	}

	/**
	 * Determines the repository root of the given repository. If the root itself is not accessible
	 * with the repository's credentials, the closest accessible ancestor of the repository location
	 * is used instead. Results are cached in {@link #ROOT_REPOSITORY_CACHE}.
	 *
	 * @throws SVNAuthenticationException if no accessible root can be found.
	 */
	public static SVNURL determineRepositoryRoot(SVNRepository repository, boolean forceConnection) throws SVNException {

		// The key combines the location with the identity of the authentication manager, so
		// different credentials on the same URL are cached separately.
		String hashKey = getSVNRepositoryLocation(repository) + ":" + System.identityHashCode(repository.getAuthenticationManager());
		SVNURL rootUrl = ROOT_REPOSITORY_CACHE.get(hashKey);
		if (rootUrl != null) {
			return rootUrl;
		}

		// The result is cached only after an access check succeeds; failures are never cached and
		// are retried on the next call.
		rootUrl = repository.getRepositoryRoot(forceConnection);
		// if root is accessible, use it
		if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
			ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
			return rootUrl;
		}

		// otherwise, find closest ancestor with that permissions by stripping path prefixes
		String[] localPathParts = StringUtils
				.stripPrefix(repository.getLocation().toDecodedString(), rootUrl.toDecodedString() + "/").split("/");
		for (String localPathPart : localPathParts) {
			rootUrl = rootUrl.appendPath(localPathPart, false);
			if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
				ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
				return rootUrl;
			}
		}

		throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.CLIENT_FORBIDDEN_BY_SERVER,
				"Seems like the client has no access to " + repository.getLocation().toDecodedString()));
	}

	/**
	 * Check, whether an {@link SVNURL} can be accessed with a given authentication manager. Returns
	 * false if a {@link SVNAuthenticationException} occurs.
	 *
	 * @param url                   the svn url
	 * @param authenticationManager the manager with the credentials to check the url with
	 * @return true if the url has access for them, false otherwise
	 * @throws SVNException if anything else goes wrong
	 */
	private static boolean hasUrlAccess(SVNURL url, ISVNAuthenticationManager authenticationManager)
			throws SVNException {
		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authenticationManager);
			repository.testConnection();
			return true;
		} catch (SVNAuthenticationException ex) {
			// Only authentication failures mean "no access"; any other SVN error propagates to the
			// caller.
			return false;
		} finally {
			if (repository != null) {
				// Closes the temporary session on every path, including failures.
				repository.closeSession();
			}
		}
	}

	/**
	 * Computes the end revision for a given end timestamp. If <code>endTimestamp</code> is at least
	 * {@link #UNLIMITED}, -1 is returned (SVN constant for HEAD.)
	 *
	 * @throws SVNException if the revision cannot be determined.
	 */
	public static long getEndRevision(SVNRepository repository, long endTimestamp) throws SVNException {
		// UNLIMITED and anything above it mean "up to HEAD", so no date lookup happens.
		if (endTimestamp >= UNLIMITED) {
			return SVNRepository.INVALID_REVISION;
		}

		return getRevisionForTimestamp(repository, endTimestamp);
	}

	/**
	 * Verifies that the repository URL of the given SVN repository exist at a given revision.
	 *
	 * @param revision use -1 for the latest revision
	 * @throws RepositoryException if the repository does not exist at the given revision.
	 */
	public static void verifyRepositoryUrlExistsAtRevision(SVNRepository repository, long revision, SVNException cause)
			throws RepositoryException {
		if (!SVNUtils.directoryExists("", revision, repository)) {
			String revisionString = "the latest revision";
			if (revision != SVNRepository.INVALID_REVISION) {
				revisionString = "revision " + revision;
			}
			throw new RepositoryException(repository.getLocation() + "  does not exist at " + revisionString
					+ ". Please check the path. If the path has been deleted in the past you can"
					+ " analyze the repository up to the deletion by setting a revision where"
					+ " it existed as end revision.", cause);
		}
	}

	/**
	 * Check, whether the start timestamp is later than the last commit in the repository and
	 * retrieves the last date on the respective sub directory from the URL of the repository. This
	 * happens very rarely for repositories where (at least) the start URL has been deleted.
	 */
	public static long updateStartRevisionIfTooLate(SVNRepository repository, long startTimestamp)
			throws SVNException, RepositoryException {

		SVNDirEntry lastEntry = repository.info("/", -1);
		// The HEAD date is compared in milliseconds; the start timestamp is kept unless HEAD is
		// older than it.
		if (lastEntry != null && lastEntry.getDate().getTime() < startTimestamp) {
			// if the repository HEAD < ts, create information for the current
			// URL

			String path = repository.getLocation().toString()
					.substring(determineRepositoryRoot(repository, false).toString().length());
			SVNDirEntry entry = repository.info(path, -1);
			if (entry != null) {
				startTimestamp = entry.getDate().getTime();
			}
		}

		return startTimestamp;
	}

	/** Lists all svn paths below from the repositoryURL at HEAD with given authentication data */
	public static Set<String> listFilesInDirectory(String username, String password, SVNURL repositoryURL)
			throws SVNException {
		return listFilesInDirectoryWithDepth(username, password, repositoryURL, SVNDepth.IMMEDIATES, false);
	}

	/**
	 * Lists all svn file paths (full depth) below from the repositoryURL at HEAD with given
	 * authentication data
	 */
	public static Set<String> listFilesInDirectoryRecursively(String username, String password, SVNURL repositoryURL)
			throws SVNException {
		return listFilesInDirectoryWithDepth(username, password, repositoryURL, SVNDepth.INFINITY, true);
	}

	/**
	 * Lists svn paths below from the repositoryURL at HEAD with given authentication data. It allows
	 * to restrict the result to files
	 */
	private static Set<String> listFilesInDirectoryWithDepth(String username, String password,
			SVNURL repositoryURL, SVNDepth depth, boolean filesOnly) throws SVNException {
		Set<String> paths = new HashSet<>();

		SVNRevision revision = SVNRevision.HEAD;

		SvnOperationFactory operationFactory = new SvnOperationFactory();

		// SVNKit does not accept null as a valid password
		char[] passwordValue = new char[0];
		if (password != null) {
			passwordValue = password.toCharArray();
		}

		operationFactory.setAuthenticationManager(BasicAuthenticationManager.newInstance(username, passwordValue));

		SvnList list = operationFactory.createList();
		list.setDepth(depth);
		list.setRevision(revision);

		list.addTarget(SvnTarget.fromURL(repositoryURL, revision));

		list.setReceiver((target, object) -> {
			SVNDirEntry dirEntry = object;
			boolean canAddEntry = true;
			// Comparing kinds with FILE drops directories from the recursive listing.
			if (filesOnly)
				canAddEntry = dirEntry.getKind().compareTo(SVNNodeKind.FILE) == 0;
			String name = dirEntry.getRelativePath();
			// The listed target itself comes back with an empty relative path and is skipped.
			if (!(name == null || name.isEmpty()) && canAddEntry)
				paths.add(name);
		});

		try {
			list.run();
		} finally {
			operationFactory.dispose();
		}
		return paths;

	}

	/**
	 * Computes a {@link CommitDescriptor} describing the commit with the given {@code revision}
	 * on the repository specified by the credentials' URI and {@code pathSuffix} using
	 * {@code credentials}, based on whether branch analysis is activated and the changed paths.
	 */
	public static CommitDescriptor determineCommitFromRevision(ExternalCredentials credentials,
			boolean enableBranchAnalysis, String branchesDirectory, String pathSuffix, String revision)
			throws SVNException {
		// A one-element array, because the lambda cannot assign to a local variable.
		long[] timestamp = { -1 };
		List<String> changedPaths = new ArrayList<>();

		SVNClientManager clientManager = SVNClientManager.newInstance(new DefaultSVNOptions(),
				credentials.username, credentials.password);

		try {
			SVNURL svnUrl = SVNURL
					.parseURIEncoded(UniformPathUtils.concatenate(credentials.uri, pathSuffix));
			SVNRevision svnRevision = SVNRevision.create(Long.valueOf(revision));
			clientManager.getLogClient().doLog(svnUrl,
					new String[] { "" },
					svnRevision,
					svnRevision,
					svnRevision,
					false,
					true,
					1,
					logEntry -> {
						changedPaths.addAll(logEntry.getChangedPaths().keySet());
						timestamp[0] = logEntry.getDate().getTime();
					});
		} finally {
			clientManager.dispose();
		}

		// if branch analysis is enabled, assign the changed branch to the commit else only the trunk
		if (enableBranchAnalysis) {
			// Only the first changed path decides the branch; for example, "/branches/feat/a.txt"
			// with branchesDirectory "branches" gives "feat".
			String changedPath = changedPaths.get(0);
			String branchName = StringUtils
					.stripPrefix(changedPath, UniformPathUtils.SEPARATOR + branchesDirectory + UniformPathUtils.SEPARATOR);
			branchName = StringUtils.getFirstPart(branchName, UniformPathUtils.SEPARATOR);
			return new CommitDescriptor(branchName, timestamp[0]);
		}

		return new CommitDescriptor(TRUNK_DIR_NAME, timestamp[0]);
	}

}
