package com.melnevo.index.repository.tfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangesetOrder;
import com.melnevo.index.repository.tfs.client.model.ETfvcRecursionType;
import com.melnevo.index.repository.tfs.client.model.GetItemsBody;
import com.melnevo.index.repository.tfs.client.model.TfvcBranchRefDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDescriptorDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDto;

import okhttp3.ResponseBody;

/**
 * Queries of the TFVC REST API shared by the TFS connection, its retrievers and services: branches, revisions, item
 * existence and contents, and the server paths of branches.
 */
public final class TfsRepositoryUtils {

	/** The number of item descriptors and changesets requested at once. */
	private static final int BATCH_SIZE = 500;

	/** Part of the error message of the server for items that do not exist at the requested version. */
	private static final String ITEMS_NOT_FOUND_MESSAGE = "do not exist on the server at the specified versions";

	private TfsRepositoryUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the server path of the files of the given branch (ending in a slash): the base path, then, unless in
	 * non-branched mode, the branch folder and the branch path suffix.
	 */
	public static String getBasePath(String basePath, @Nullable String branchName, @Nullable String branchPathSuffix,
			boolean nonBranchedMode) {
		String path = StringUtils.ensureEndsWith(basePath, "/");
		if (nonBranchedMode) {
			return path;
		}
		if (!StringUtils.isEmpty(branchName)) {
			path = StringUtils.ensureEndsWith(path + branchName, "/");
		}
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			path = StringUtils.ensureEndsWith(path + StringUtils.stripPrefix(branchPathSuffix, "/"), "/");
		}
		return path;
	}

	/** Returns the configured branch lookup paths of the TFS connector (empty if none are configured). */
	public static List<String> getBranchLookupPaths(ConnectorConfiguration connectorConfiguration) {
		String value = connectorConfiguration.getOptionValue(TfsRepositoryConnectorDescriptor.BRANCH_LOOKUP_PATHS_OPTION);
		if (StringUtils.isEmpty(value)) {
			return new ArrayList<>();
		}
		return CollectionOptionDescriptorBase.parseStringToListOfStrings(value);
	}

	/**
	 * Lists the branches below the base path, or below the lookup paths relative to it if any are given. A branch is
	 * named by its server path relative to the base path; only branches the pattern support includes are returned.
	 */
	public static Set<String> listBranchesForPaths(IAzureDevOpsTfvcRestApi client, String basePath,
			List<String> lookupPaths, IncludeExcludePatternSupportBase branchPatternSupport, boolean includeDeleted)
			throws RepositoryException {
		String base = StringUtils.ensureEndsWith(basePath, "/");
		List<String> scopePaths = new ArrayList<>();
		if (lookupPaths.isEmpty()) {
			scopePaths.add(base);
		}
		for (String lookupPath : lookupPaths) {
			scopePaths.add(base + StringUtils.stripPrefix(lookupPath.strip(), "/"));
		}
		Set<String> branches = new HashSet<>();
		try {
			for (String scopePath : scopePaths) {
				for (TfvcBranchRefDto branch : client.getBranchRefs(StringUtils.stripSuffix(scopePath, "/"),
						includeDeleted).getBranches()) {
					if (!StringUtils.startsWithIgnoreCase(branch.getPath(), base)) {
						continue;
					}
					String name = StringUtils.stripSuffix(StringUtils.stripPrefixIgnoreCase(branch.getPath(), base), "/");
					if (!name.isEmpty() && branchPatternSupport.isIncluded(name)) {
						branches.add(name);
					}
				}
			}
		} catch (ServiceCallException e) {
			throw new RepositoryException("Could not list the branches below " + scopePaths, e);
		}
		return branches;
	}

	/** Returns whether a branch of the given name exists below the base path or the lookup paths. */
	public static boolean existsBranchInPaths(IAzureDevOpsTfvcRestApi client, String basePath, List<String> lookupPaths,
			IncludeExcludePatternSupportBase branchPatternSupport, String branchName) throws RepositoryException {
		return listBranchesForPaths(client, basePath, lookupPaths, branchPatternSupport, false).contains(branchName);
	}

	/**
	 * Returns the ids of the changesets touching the path between the two revisions (both inclusive, in either
	 * order), oldest first, at most the given number.
	 */
	public static List<Integer> getRevisionsBetween(IAzureDevOpsTfvcRestApi client, String path, int fromRevision,
			int toRevision, int maxCount) throws ServiceCallException {
		return getRevisionsBetween(client, path, fromRevision, toRevision, maxCount, true);
	}

	/**
	 * Returns the ids of the changesets touching the path between the two revisions (both inclusive, in either
	 * order), oldest first if ascending, else newest first; at most the given number, or one page of the server if it
	 * is not positive.
	 */
	public static List<Integer> getRevisionsBetween(IAzureDevOpsTfvcRestApi client, String path, int fromRevision,
			int toRevision, int maxCount, boolean ascending) throws ServiceCallException {
		int lower = Math.min(fromRevision, toRevision);
		int upper = Math.max(fromRevision, toRevision);
		ETfvcChangesetOrder order = ascending ? ETfvcChangesetOrder.ASCENDING : ETfvcChangesetOrder.DESCENDING;
		List<Integer> revisions = new ArrayList<>();
		while (lower <= upper) {
			int pageSize = maxCount <= 0 ? BATCH_SIZE : Math.min(BATCH_SIZE, maxCount - revisions.size());
			List<TfvcChangesetDto> changesets = client
					.getChangesetsBetweenRevisions(lower, upper, path, pageSize, order).getChangesets();
			changesets.forEach(changeset -> revisions.add(changeset.getChangesetId()));
			if (changesets.size() < pageSize || maxCount <= 0 || revisions.size() >= maxCount) {
				break;
			}
			// The next page starts behind the last changeset of this one.
			if (ascending) {
				lower = revisions.getLast() + 1;
			} else {
				upper = revisions.getLast() - 1;
			}
		}
		return revisions;
	}

	/** Returns the revision that is compared with the given one: its parent, or else the changeset before it. */
	public static String getPreviousRevisionString(CommitTreeRevision currentRevision,
			@Nullable CommitTreeRevision parentRevision) {
		if (parentRevision != null) {
			return parentRevision.getRevision();
		}
		return String.valueOf(Integer.parseInt(currentRevision.getRevision()) - 1);
	}

	/**
	 * Maps a server path in the branch of the current revision to the same path in the branch of the parent revision
	 * (e.g. after a branch was created from another one).
	 */
	public static String replaceNewWithOldBranchInPath(String path, CommitTreeRevision currentRevision,
			@Nullable CommitTreeRevision parentRevision, String basePath) {
		if (parentRevision == null || parentRevision.getBranchName().equals(currentRevision.getBranchName())) {
			return path;
		}
		String currentBranchPath = StringUtils.ensureEndsWith(basePath, "/") + currentRevision.getBranchName() + "/";
		if (!StringUtils.startsWithIgnoreCase(path, currentBranchPath)) {
			return path;
		}
		return StringUtils.ensureEndsWith(basePath, "/") + parentRevision.getBranchName() + "/"
				+ StringUtils.stripPrefixIgnoreCase(path, currentBranchPath);
	}

	/** Returns which of the changed items existed in the revision compared with the current one. */
	public static CaseInsensitiveStringSet getPreviouslyExistingPaths(Collection<TfvcChangeDto> changes,
			IAzureDevOpsTfvcRestApi client, CommitTreeRevision currentRevision,
			@Nullable CommitTreeRevision parentRevision, String basePath) throws ServiceCallException {
		List<String> paths = new ArrayList<>();
		for (TfvcChangeDto change : changes) {
			paths.add(replaceNewWithOldBranchInPath(change.getItem().getPath(), currentRevision, parentRevision,
					basePath));
		}
		return getExistingPathsAtRevision(paths, client, getPreviousRevisionString(currentRevision, parentRevision));
	}

	/** Returns which of the changed items exist in the current revision. */
	public static CaseInsensitiveStringSet getNowExistingPaths(Collection<TfvcChangeDto> changes,
			IAzureDevOpsTfvcRestApi client, CommitTreeRevision currentRevision) throws ServiceCallException {
		List<String> paths = new ArrayList<>();
		changes.forEach(change -> paths.add(change.getItem().getPath()));
		return getExistingPathsAtRevision(paths, client, currentRevision.getRevision());
	}

	/** Returns which of the given server paths exist at the given revision (compared ignoring case). */
	public static CaseInsensitiveStringSet getExistingPathsAtRevision(List<String> paths, IAzureDevOpsTfvcRestApi client,
			String revision) throws ServiceCallException {
		CaseInsensitiveStringSet existing = new CaseInsensitiveStringSet();
		if (Integer.parseInt(revision) <= 0) {
			return existing;
		}
		for (List<String> batch : Lists.partition(paths, BATCH_SIZE)) {
			try {
				addExistingItems(existing, client, batch, revision);
			} catch (ServiceCallException e) {
				if (!isItemNotFound(e)) {
					throw e;
				}
				// The server rejects the whole batch if one item is missing, so the items are asked for one by one.
				for (String path : batch) {
					try {
						addExistingItems(existing, client, List.of(path), revision);
					} catch (ServiceCallException singleItemException) {
						if (!isItemNotFound(singleItemException)) {
							throw singleItemException;
						}
					}
				}
			}
		}
		return existing;
	}

	private static void addExistingItems(CaseInsensitiveStringSet existing, IAzureDevOpsTfvcRestApi client,
			List<String> paths, String revision) throws ServiceCallException {
		List<TfvcItemDescriptorDto> descriptors = new ArrayList<>();
		paths.forEach(path -> descriptors.add(new TfvcItemDescriptorDto(path, revision, ETfvcRecursionType.NONE)));
		for (List<TfvcItemDto> items : client.getItems(new GetItemsBody(descriptors)).getItemSets()) {
			items.forEach(item -> existing.add(item.getPath()));
		}
	}

	private static boolean isItemNotFound(ServiceCallException e) {
		return e.getStatusCode() == 404 || e.getRequestBody().contains(ITEMS_NOT_FOUND_MESSAGE);
	}

	/** Returns the contents of the files at the given server paths in the given revision, in the same order. */
	public static List<byte[]> getItemContents(String revision, List<String> paths, IAzureDevOpsTfvcRestApi client)
			throws ServiceCallException {
		List<byte[]> contents = new ArrayList<>();
		for (String path : paths) {
			try (ResponseBody body = client.getItemContent(path, revision)) {
				contents.add(body.bytes());
			} catch (IOException e) {
				throw new ServiceCallException("Could not read " + path + " at revision " + revision, e);
			}
		}
		return contents;
	}
}
