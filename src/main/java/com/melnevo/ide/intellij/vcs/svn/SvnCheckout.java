/*
 * Reads an SVN working copy through the IDE's SVN clients. open walks up from a resource's
 * directory to the nearest directory under version control, and builds a checkout only if that VCS
 * is SVN. The constructor creates info, log and status clients for that root, and every later
 * query reuses them. getChanges merges committed changes taken from the log since a given revision
 * with local changes taken from status, mapping repository paths to files under the checkout root.
 * The nested ExternalPathAdjuster finds external directories in status results, so revisions can
 * be grouped per repository root and status URLs rewritten to where external content lives.
 */
package com.melnevo.ide.intellij.vcs.svn;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.ide.commons.vcs.svn.SubversionCheckoutBase;
import com.melnevo.ide.commons.vcs.svn.SubversionUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.svn.SvnVcs;
import org.jetbrains.idea.svn.api.ClientFactory;
import org.jetbrains.idea.svn.api.Depth;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;
import org.jetbrains.idea.svn.api.Url;
import org.jetbrains.idea.svn.commandLine.SvnBindException;
import org.jetbrains.idea.svn.history.HistoryClient;
import org.jetbrains.idea.svn.history.LogEntry;
import org.jetbrains.idea.svn.history.LogEntryPath;
import org.jetbrains.idea.svn.info.Info;
import org.jetbrains.idea.svn.info.InfoClient;
import org.jetbrains.idea.svn.status.Status;
import org.jetbrains.idea.svn.status.StatusClient;
import org.jetbrains.idea.svn.status.StatusType;

/**
 * Checkout of an SVN working copy in the IDE.
 */
public final class SvnCheckout extends SubversionCheckoutBase {

	private static final Logger LOGGER = LogManager.getLogger(SvnCheckout.class);
	/**
	 * Local directory of the working copy; equality and hashing use it alone.
	 */
	private final File checkoutRoot;
	/**
	 * Base that checkout-relative paths are resolved against to build file references.
	 */
	private final URI checkoutRootUri;
	private final InfoClient svnInfo;
	private final HistoryClient svnLog;
	private final StatusClient svnStatus;

	/** Opens the SVN checkout containing the given resource, if there is one. */
	public static Optional<SvnCheckout> open(Project project, ResourceReference resource) {
		LOGGER.traceEntry(null, resource);

		// check whether reference is on file system at all
		if (!resource.hasPath()) {
			return Optional.empty();
		}

		// here we acquire the top directory located on disk for this resource
		VirtualFile resourceFile = LocalFileSystem.getInstance().findFileByIoFile(new File(resource.toUri()));
		if (resourceFile == null) {
			return LOGGER.traceExit(Optional.empty());
		}
		// For a file, the search starts at the directory that contains it.
		final VirtualFile dir = resourceFile.isDirectory() ? resourceFile : resourceFile.getParent();

		AbstractVcs vcs = null;
		VirtualFile vcsDirectory = dir;
		// Climbs toward the file system root; vcsDirectory ends as the nearest directory the
		// project reports as versioned, or null if there is none.
		while (vcsDirectory != null) {
			vcs = ProjectLevelVcsManager.getInstance(project).findVersioningVcs(vcsDirectory);
			if (vcs != null) {
				break;
			}
			vcsDirectory = vcsDirectory.getParent(); // check parent for WC
		}

		if (vcs == null) {
			return LOGGER.traceExit(Optional.empty());
		}

		// The cast below depends on this name check; for example, a Git root gives an empty result
		// here.
		if (!"svn".equals(vcs.getName())) {
			return LOGGER.traceExit(Optional.empty());
		}

		// The found versioned directory, not the resource's own directory, becomes the checkout
		// root.
		return LOGGER.traceExit(Optional.of(new SvnCheckout(vcsDirectory, (SvnVcs) vcs)));
	}

	private SvnCheckout(VirtualFile workingCopy, SvnVcs svn) {
		checkoutRoot = VfsUtilCore.virtualToIoFile(workingCopy);
		checkoutRootUri = checkoutRoot.toURI();
		// The factory is chosen for checkoutRoot, and the three clients made from it serve every
		// later call.
		ClientFactory factory = svn.getFactory(checkoutRoot);
		svnInfo = factory.createInfoClient();
		svnLog = factory.createHistoryClient();
		svnStatus = factory.createStatusClient();
	}

	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		LOGGER.traceEntry();

		try {
			Info info = svnInfo.doInfo(checkoutRoot, null);

			URI checkoutUri = URI.create(info.getUrl().toString());
			URI repositoryRootUri = URI.create(info.getRepositoryRootUrl().toString());

			// The branch name is derived from where the checkout URL lies below the repository
			// root URL.
			return LOGGER.traceExit(SubversionUtils.guessBranchName(repositoryRootUri, checkoutUri));
		} catch (SvnBindException e) {
			throw LOGGER.throwing(new CheckoutException("Could not determine primary branch", e));
		}
	}

	/**
	 * Returns one descriptor per repository root: the main repository first, then each external
	 * repository recorded by the adjuster. Each descriptor holds the highest revision among that
	 * root's statuses, and a root with no matching status is left out.
	 */
	@Override
	public List<RevisionDescriptor> doReturnMostRecentRevisionDescriptor() throws CheckoutException {
		LOGGER.traceEntry();

		try {
			ArrayList<Status> statuses = new ArrayList<>();
			// Depth.INFINITY collects statuses for the whole tree, so external directories and the
			// files inside them are included.
			svnStatus.doStatus(checkoutRoot, Depth.INFINITY, false, true, false, true, statuses::add);

			Info info = svnInfo.doInfo(checkoutRoot, null);
			ExternalPathAdjuster externalsAdjuster = new ExternalPathAdjuster(statuses,
					info.getRepositoryRootUrl().toString());

			List<RevisionDescriptor> mostRecentRevisionData = new LinkedList<>();
			for (String repositoryRoot : externalsAdjuster.getRepositoryRoots()) {
				getMostRecentRevisionDescriptor(repositoryRoot, statuses, externalsAdjuster).ifPresent(
						mostRecentRevisionData::add);
			}
			return LOGGER.traceExit(mostRecentRevisionData);
		} catch (VcsException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get most recent revisions", e));
		}
	}

	/**
	 * The result is empty when no status passes the filter. Once externals exist, the descriptor
	 * also carries the root URI with a trailing slash added; for example, a root ending in /repo
	 * becomes /repo/.
	 */
	private static Optional<RevisionDescriptor> getMostRecentRevisionDescriptor(String repositoryRoot,
																				List<Status> statuses,
																				ExternalPathAdjuster adjuster) {
		Predicate<Status> belongsToRepository = status -> {
			// Filter in case we get some invalid data from SVN. E.g. because we have unversioned files in
			// our working copy.
			if (!status.getCommitInfo().getRevision().isValid()) {
				return false;
			}
			// The repository is looked up from the status URL, but the filter above tests the
			// commit revision, while the value taken below is the working revision.
			Optional<String> repositoryRootOfCommit = adjuster.getRepositoryRootFor(status.getUrl().toString());
			if (!repositoryRootOfCommit.isPresent()) {
				return false;
			}
			return repositoryRoot.equals(repositoryRootOfCommit.get());
		};

		OptionalLong mostRecentRevision =
				statuses.stream().filter(belongsToRepository).mapToLong(status -> status.getRevision().getNumber())
						.max();

		if (!mostRecentRevision.isPresent()) {
			return Optional.empty();
		}

		String revisionIdentifier = Long.toString(mostRecentRevision.getAsLong());
		if (adjuster.externalsDetected()) {
			return Optional.of(
					new RevisionDescriptor(revisionIdentifier, URI.create(StringUtils.ensureEndsWith(repositoryRoot, "/"))));
		}
		return Optional.of(new RevisionDescriptor(revisionIdentifier));
	}

	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		LOGGER.traceEntry(null, sinceRevision);
		try {
			Info info = svnInfo.doInfo(checkoutRoot, null);
			URI baseUri = URI.create(info.getUrl().toString());
			URI repositoryUri = URI.create(info.getRepositoryRootUrl().toString());

			// The checkout's path inside the repository, with a leading slash. For example,
			// repository root .../repo with checkout URL .../repo/branches/b gives /branches/b; a
			// checkout at the repository root gives just /.
			String checkoutPrefix = '/' + repositoryUri.relativize(baseUri).toString();
			ChangeSet changesFromSvnLog = getChangesFromSvnLog(checkoutPrefix, sinceRevision);
			ChangeSet changesFromSvnStatus = getChangesFromSvnStatus(baseUri);
			// Committed changes from the log come first, and local status changes are combined
			// after them with andThen.
			return LOGGER.traceExit(changesFromSvnLog.andThen(changesFromSvnStatus));
		} catch (VcsException e) {
			throw LOGGER.throwing(new CheckoutException("Could not get changes", e));
		}
	}

	@NotNull
	private ChangeSet getChangesFromSvnLog(String checkoutPrefix, RevisionDescriptor sinceRevision)
			throws VcsException {
		LOGGER.traceEntry(null, checkoutPrefix, sinceRevision);
		ArrayList<LogEntry> logEntries = new ArrayList<>();
		// Fetches entries between BASE and sinceRevision for the checkout root; a limit of
		// Integer.MAX_VALUE puts no practical cap on the count.
		svnLog.doLog(Target.on(checkoutRoot), Revision.BASE, Revision.parse(sinceRevision.getRevision()), true,
				true, false, Integer.MAX_VALUE, null, logEntries::add);

		// After reversing the list into oldest-first order, the entry of sinceRevision is skipped
		// if present, because it is already known.
		long sinceRevisionNumber = Revision.parse(sinceRevision.getRevision()).getNumber();
		Iterable<LogEntry> historyAfterRevision = Iterables.filter(Lists.reverse(logEntries),
				entry -> entry.getRevision() != sinceRevisionNumber);
		// Folding from EMPTY in oldest-first order combines each later entry's changes after the
		// earlier ones.
		ChangeSet changes = ChangeSet.EMPTY;
		for (LogEntry logEntry : historyAfterRevision) {
			ChangeSet changesFromLogEntry = getChangesFromLogEntry(checkoutPrefix, logEntry);
			changes = changes.andThen(changesFromLogEntry);
		}
		return LOGGER.traceExit(changes);
	}

	/**
	 * Turns one log entry into created, modified and removed sets, skipping directories and paths
	 * outside the checkout.
	 */
	@NotNull
	private ChangeSet getChangesFromLogEntry(@NotNull String checkoutPrefix, @NotNull LogEntry logEntry) {
		Set<ResourceReference> createdFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();

		for (LogEntryPath changedPath : logEntry.getChangedPaths().values()) {
			LOGGER.trace("Considering log entry for {}", changedPath);

			if (changedPath.getNodeKind().isDirectory()) {
				continue;
			}

			// The trailing slash stops a sibling such as /branches/b2 from matching the prefix
			// /branches/b.
			if (!changedPath.getPath().startsWith(StringUtils.ensureEndsWith(checkoutPrefix, "/"))) {
				continue;
			}

			// This strips the path from e.g. /myOtherSandbox/branches/mybranch/file to just file, if mybranch is the root
			// of our checkout.
			String checkoutRelativePath = StringUtil.trimLeading(
					StringUtil.trimStart(changedPath.getPath(), checkoutPrefix), '/');
			String checkoutRelativeUriPath = UriPathUtils.toRelativeUriPath(checkoutRelativePath);

			ResourceReference file = ResourceReference.forFile(checkoutRootUri.resolve(checkoutRelativeUriPath));

			// A, D and M map to created, removed and modified; the sets collapse repeated
			// references to the same file within one entry.
			switch (changedPath.getType()) {
				case 'A':
					createdFiles.add(file);
					break;
				case 'D':
					removedFiles.add(file);
					break;
				case 'M':
					modifiedFiles.add(file);
					break;
				default:
					// Other change types are ignored.
			}
		}

		return new ChangeSet(createdFiles, modifiedFiles, removedFiles);
	}

	/**
	 * Runs a full-depth status on the working copy and sorts each non-directory status into a
	 * change set.
	 */
	@NotNull
	private ChangeSet getChangesFromSvnStatus(URI baseUri) throws SvnBindException {
		LOGGER.traceEntry(null, baseUri);

		ArrayList<Status> statuses = new ArrayList<>();
		svnStatus.doStatus(checkoutRoot, Depth.INFINITY, false, true,
				false, true, statuses::add);

		return LOGGER.traceExit(getChangesFromStatuses(baseUri, statuses));
	}

	/** @param checkoutUri absolute URI of the path that is currently checked out */
	@NotNull
	private ChangeSet getChangesFromStatuses(@NotNull URI checkoutUri, @NotNull List<Status> statuses) throws SvnBindException {
		Set<ResourceReference> createdFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();

		// The adjuster is rebuilt from this status list, so its external mappings match the
		// statuses being sorted.
		Info info = svnInfo.doInfo(checkoutRoot, null);
		ExternalPathAdjuster externalsAdjuster = new ExternalPathAdjuster(statuses,
				info.getRepositoryRootUrl().toString());
		for (Status status : statuses) {
			LOGGER.trace("Considering status {}", () -> ToStringHelpers.toReflectiveStringHelper(status).toString());
			if (status.getNodeKind().isDirectory()) {
				continue;
			}
			URI remoteUri = URI.create(status.getUrl().toString());
			// The URL is first rewritten to the external's real location, then made relative to
			// checkoutUri and resolved under the local root. For example, checkout URL .../trunk
			// with status URL .../trunk/src/A.java gives src/A.java in the working copy. A URL
			// outside checkoutUri stays absolute after relativize, and resolve then returns it
			// unchanged.
			URI targetUri = externalsAdjuster.getTargetUri(remoteUri);
			ResourceReference file = ResourceReference.forFile(checkoutRootUri.resolve(checkoutUri.relativize(targetUri)));

			switch (status.getItemStatus()) {
				case STATUS_UNVERSIONED:
				case STATUS_ADDED:
					createdFiles.add(file);
					break;

				case STATUS_MODIFIED:
					modifiedFiles.add(file);
					break;

				case STATUS_DELETED:
				case STATUS_MISSING:
					if (status.getCommitInfo().getRevision().isValid()) {
						// Only files that are truly missing and are not just "deleted but not committed" should be
						// considered
						removedFiles.add(file);
					}
					break;

				default:
					// Other status types are ignored.
			}
		}
		return new ChangeSet(createdFiles, modifiedFiles, removedFiles);
	}

	@Override
	public void close() {
		// Nothing to close.
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		SvnCheckout that = (SvnCheckout) other;
		// Only checkoutRoot is compared, so checkouts opened from different resources in the same
		// working copy are equal.
		return Objects.equals(checkoutRoot, that.checkoutRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkoutRoot);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** Allows to adjust SVN URLs to represent the targets of external definitions. */
	private static class ExternalPathAdjuster {

		/** All repository roots of externals. The first element is always the main project. */
		private final LinkedHashSet<String> repositoryRoots = new LinkedHashSet<>();

		/**
		 * Indexing relation from an external path to the location directory path in the repository.
		 * <code>svn st</code> reports the original path. We need to replace it with the path where data is actually located.
		 */
		private final Map<String, String> externalToLocalPaths = new HashMap<>();

		/**
		 * The main root is added before scanning, so getRepositoryRootFor always tests it first.
		 */
		public ExternalPathAdjuster(List<Status> statuses, String repositoryRoot) {
			this.repositoryRoots.add(repositoryRoot);
			collectExternalPathMappings(statuses);
		}

		private void collectExternalPathMappings(List<Status> statuses) {
			for (Status status : statuses) {
				// An external directory without info is skipped, so neither its root nor its path
				// mapping is recorded.
				if (status.getNodeKind().isDirectory() && status.getItemStatus() == StatusType.STATUS_EXTERNAL) {
					if (status.getInfo() == null) {
						LOGGER.warn("External status has no information: {}", () -> ToStringHelpers.toReflectiveStringHelper(status).toString());
						continue;
					}
					LOGGER.trace("Map external status {}", () -> ToStringHelpers.toReflectiveStringHelper(status).toString());
					// The set ignores a root that is already present, so two externals from the
					// same repository add a single root.
					this.repositoryRoots.add(status.getRepositoryRootUrl().toString());
					String externalPath = getUrlPath(status.getInfo().getUrl());
					String localPath = getUrlPath(status.getUrl());
					// putIfAbsent keeps the first mapping when two externals report the same
					// external path.
					this.externalToLocalPaths.putIfAbsent(externalPath, localPath);
				}
			}
		}

		private static String getUrlPath(Url url) {
			// Only the path part of the URL is kept, so scheme and host play no part in the
			// mapping.
			return URI.create(url.toString()).getPath();
		}

		/**
		 * Returns the target URI where the given path is actually located.
		 *
		 * @param sourceUri File path that might be affected by externals.
		 * @return File path where the file is actually located (if externals affected the URL) or the requested URI, if not.
		 */
		public URI getTargetUri(URI sourceUri) {
			LOGGER.traceEntry(null, sourceUri);
			String localFilePath = StringUtils.replaceFromMap(sourceUri.toString(), this.externalToLocalPaths);
			// An unchanged string means no mapping applied, and the original URI object is
			// returned.
			if (localFilePath.equals(sourceUri.toString())) {
				return LOGGER.traceExit(sourceUri);
			}
			return LOGGER.traceExit(URI.create(localFilePath));
		}

		public Optional<String> getRepositoryRootFor(String remoteFilePath) {
			LOGGER.traceEntry(remoteFilePath);
			for (String repositoryRoot : this.repositoryRoots) {
				// contains is used rather than startsWith, so a root that appears anywhere in the
				// URL matches, and the first root in insertion order wins.
				if (remoteFilePath.contains(repositoryRoot)) {
					return LOGGER.traceExit(Optional.of(repositoryRoot));
				}
			}
			return LOGGER.traceExit(Optional.empty());
		}

		public ImmutableList<String> getRepositoryRoots() {
			// The copy keeps insertion order, with the main repository first.
			return this.repositoryRoots.stream().collect(ImmutableList.toImmutableList());
		}

		public boolean externalsDetected() {
			// Because an external from the main repository adds no new root, this is true only
			// when some external comes from another repository.
			return this.repositoryRoots.size() > 1;
		}
	}
}
