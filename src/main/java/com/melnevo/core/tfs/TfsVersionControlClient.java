/*
 * Reads a TFVC repository through an ITfvcRestClient. Each public method sends its server path
 * through normalize before each REST call. Any ServiceCallException is turned into a TfsException
 * whose text comes from describe. The change set method pages through results until it has enough
 * non-empty comments or reaches the last page.
 */
package com.melnevo.core.tfs;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Reads a TFVC repository through the REST API. */
/* package */ class TfsVersionControlClient implements ITfsVersionControlClient {

	/** The number of change sets requested at once. */
	private static final int CHANGESET_PAGE_SIZE = 100;

	/** The maximal length of the comments read with change sets. */
	private static final int MAX_COMMENT_LENGTH = 2000;

	/** The HTTP status with which the server reports unknown paths. */
	private static final int NOT_FOUND = 404;

	private final ITfvcRestClient client;

	/* package */ TfsVersionControlClient(ITfvcRestClient client) {
		this.client = client;
	}

	@Override
	public void validateRepositoryAccess() throws TfsException {
		try {
			client.getProjects();
		} catch (ServiceCallException e) {
			throw new TfsException("Cannot access the server: " + describe(e), e);
		}
	}

	@Override
	public void validatePathSuffix(String serverPath) throws TfsException {
		try {
			// An empty item list counts as a missing path, just like a 404 below.
			if (client.getItems(normalize(serverPath), "None").getItems().isEmpty()) {
				throw new TfsException("The path " + serverPath + " does not exist.");
			}
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == NOT_FOUND) {
				throw new TfsException("The path " + serverPath + " does not exist.", e);
			}
			throw new TfsException("Cannot read the path " + serverPath + ": " + describe(e), e);
		}
	}

	@Override
	public List<String> listFilesForRepositoryPath(String serverPath) throws TfsException {
		// The trailing slash makes the prefix strip leave relative paths; with "$/P/" an item
		// "$/P/src/A.java" becomes "src/A.java", and items outside the base keep their full path.
		String basePath = StringUtils.ensureEndsWith(normalize(serverPath), "/");
		List<String> files = new ArrayList<>();
		try {
			for (ITfvcRestClient.Item item : client.getItems(normalize(serverPath), "Full").getItems()) {
				// Only files are listed; folder entries are skipped.
				if (item.isFolder()) {
					continue;
				}
				String path = item.getPath();
				if (path.startsWith(basePath)) {
					path = path.substring(basePath.length());
				}
				files.add(path);
			}
		} catch (ServiceCallException e) {
			throw new TfsException("Cannot list the files of " + serverPath + ": " + describe(e), e);
		}
		return files;
	}

	@Override
	public List<String> getLatestChangeSetsWithNonEmptyComment(String serverPath, int count) throws TfsException {
		List<String> comments = new ArrayList<>();
		int skip = 0;
		try {
			// A count of zero or less makes no call and returns an empty list.
			while (comments.size() < count) {
				List<ITfvcRestClient.Changeset> changesets = client
						.getChangesets(normalize(serverPath), CHANGESET_PAGE_SIZE, skip, MAX_COMMENT_LENGTH)
						.getChangesets();
				for (ITfvcRestClient.Changeset changeset : changesets) {
					// The count check stops adding once enough comments are gathered, even in the
					// middle of a page.
					if (!StringUtils.isEmpty(changeset.getComment()) && comments.size() < count) {
						comments.add(changeset.getComment());
					}
				}
				// A page shorter than 100 is the last one; with 3 comments in a full first page
				// and count 5, the next request uses skip 100.
				if (changesets.size() < CHANGESET_PAGE_SIZE) {
					break;
				}
				skip += changesets.size();
			}
		} catch (ServiceCallException e) {
			throw new TfsException("Cannot read the change sets of " + serverPath + ": " + describe(e), e);
		}
		return comments;
	}

	/** Removes a trailing slash (except for the root $/). */
	private static String normalize(String serverPath) {
		// The length check keeps "$/" intact, while "$/P/" becomes "$/P".
		if (serverPath.endsWith("/") && serverPath.length() > 2) {
			return serverPath.substring(0, serverPath.length() - 1);
		}
		return serverPath;
	}

	/** Describes the failed call. */
	private static String describe(ServiceCallException e) {
		// A positive status code gives a message like "404" plus the status message; otherwise the
		// exception message is used.
		if (e.getStatusCode() > 0) {
			return e.getStatusCode() + " " + StringUtils.emptyIfNull(e.getStatusMessage());
		}
		return StringUtils.emptyIfNull(e.getMessage());
	}
}
