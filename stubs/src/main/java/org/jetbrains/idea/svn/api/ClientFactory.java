// Stand-in for the IDE host's API (the IntelliJ platform's Subversion plug-in, which no registry serves):
// called members only; the work is handed on to SVNKit.
package org.jetbrains.idea.svn.api;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.idea.svn.commandLine.SvnBindException;
import org.jetbrains.idea.svn.history.HistoryClient;
import org.jetbrains.idea.svn.history.LogEntry;
import org.jetbrains.idea.svn.history.LogEntryPath;
import org.jetbrains.idea.svn.info.Info;
import org.jetbrains.idea.svn.info.InfoClient;
import org.jetbrains.idea.svn.status.Status;
import org.jetbrains.idea.svn.status.StatusClient;
import org.jetbrains.idea.svn.status.StatusType;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/** Stand-in: creates the Subversion clients, which run on SVNKit. */
public class ClientFactory {

	private final SVNClientManager clientManager = SVNClientManager.newInstance();

	/** Creates the client for item information. */
	public InfoClient createInfoClient() {
		return (path, revision) -> {
			try {
				SVNInfo info = clientManager.getWCClient().doInfo(path,
						revision == null ? SVNRevision.UNDEFINED : revision.revision());
				return new Info(new Url(info.getURL()), new Url(info.getRepositoryRootURL()));
			} catch (SVNException e) {
				throw new SvnBindException(e);
			}
		};
	}

	/** Creates the client for the log. */
	public HistoryClient createHistoryClient() {
		return (target, startRevision, endRevision, stopOnCopy, discoverChangedPaths, includeMergedRevisions, limit,
				revisionProperties, handler) -> {
			try {
				clientManager.getLogClient().doLog(new File[] { target.file() }, SVNRevision.UNDEFINED,
						startRevision.revision(), endRevision.revision(), stopOnCopy, discoverChangedPaths,
						includeMergedRevisions, limit, revisionProperties, entry -> {
							Map<String, LogEntryPath> paths = new LinkedHashMap<>();
							for (SVNLogEntryPath path : entry.getChangedPaths().values()) {
								paths.put(path.getPath(),
										new LogEntryPath(path.getPath(), path.getType(), new NodeKind(path.getKind())));
							}
							try {
								handler.consume(new LogEntry(entry.getRevision(), paths));
							} catch (SvnBindException e) {
								throw new SVNException(org.tmatesoft.svn.core.SVNErrorMessage
										.create(org.tmatesoft.svn.core.SVNErrorCode.UNKNOWN, e.getMessage()), e);
							}
						});
			} catch (SVNException e) {
				throw new SvnBindException(e);
			}
		};
	}

	/**
	 * Creates the client for statuses. Items without a URL of their own (unversioned ones) get the URL they would have
	 * below the working copy's URL; externals get the information of their own working copy.
	 */
	public StatusClient createStatusClient() {
		InfoClient infoClient = createInfoClient();
		return (path, depth, remote, reportAll, includeIgnored, collectParentExternals, handler) -> {
			Info rootInfo = infoClient.doInfo(path, null);
			try {
				clientManager.getStatusClient().doStatus(path, SVNRevision.HEAD, depth.depth(), remote, reportAll,
						includeIgnored, collectParentExternals, status -> {
							try {
								handler.consume(toStatus(status, path, rootInfo, infoClient));
							} catch (SvnBindException e) {
								throw new SVNException(org.tmatesoft.svn.core.SVNErrorMessage
										.create(org.tmatesoft.svn.core.SVNErrorCode.UNKNOWN, e.getMessage()), e);
							}
						}, null);
			} catch (SVNException e) {
				throw new SvnBindException(e);
			}
		};
	}

	private static Status toStatus(SVNStatus status, File root, Info rootInfo, InfoClient infoClient)
			throws SVNException, SvnBindException {
		SVNURL url = status.getURL();
		if (url == null) {
			String relativePath = root.toPath().relativize(status.getFile().toPath()).toString().replace('\\', '/');
			url = rootInfo.getUrl().url().appendPath(relativePath, false);
		}
		StatusType statusType = toStatusType(status.getNodeStatus());
		Info info = statusType == StatusType.STATUS_EXTERNAL ? infoClient.doInfo(status.getFile(), null) : null;
		SVNURL repositoryRoot = status.getRepositoryRootURL() == null ? rootInfo.getRepositoryRootUrl().url()
				: status.getRepositoryRootURL();
		return new Status(new Url(url), new Revision(status.getRevision()),
				new CommitInfo(new Revision(status.getCommittedRevision())), new NodeKind(status.getKind()), statusType,
				info, new Url(repositoryRoot));
	}

	private static StatusType toStatusType(SVNStatusType type) {
		if (type == SVNStatusType.STATUS_NORMAL) {
			return StatusType.STATUS_NORMAL;
		} else if (type == SVNStatusType.STATUS_MODIFIED) {
			return StatusType.STATUS_MODIFIED;
		} else if (type == SVNStatusType.STATUS_ADDED) {
			return StatusType.STATUS_ADDED;
		} else if (type == SVNStatusType.STATUS_DELETED) {
			return StatusType.STATUS_DELETED;
		} else if (type == SVNStatusType.STATUS_UNVERSIONED) {
			return StatusType.STATUS_UNVERSIONED;
		} else if (type == SVNStatusType.STATUS_MISSING) {
			return StatusType.STATUS_MISSING;
		} else if (type == SVNStatusType.STATUS_REPLACED) {
			return StatusType.STATUS_REPLACED;
		} else if (type == SVNStatusType.STATUS_CONFLICTED) {
			return StatusType.STATUS_CONFLICTED;
		} else if (type == SVNStatusType.STATUS_IGNORED) {
			return StatusType.STATUS_IGNORED;
		} else if (type == SVNStatusType.STATUS_EXTERNAL) {
			return StatusType.STATUS_EXTERNAL;
		} else if (type == SVNStatusType.STATUS_NONE) {
			return StatusType.STATUS_NONE;
		}
		return StatusType.STATUS_OTHER;
	}
}
