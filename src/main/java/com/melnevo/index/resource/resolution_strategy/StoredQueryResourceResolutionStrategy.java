/*
 * Rebuilds a container tree on every request from the flat list of stored query names of one query
 * type, each name prefixed with the type's uniform path prefix. A path is a file if it equals a
 * query path. It is a container if it is the prefix itself or if some query path lies below it.
 * Containers are built by taking the first path segment below the requested path. Nothing is
 * cached, so each single call reads all query names again.
 */
package com.melnevo.index.resource.resolution_strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.resource.ContainerInfo;

/**
 * Resolves the structure of stored queries: a query named {@code a/b} is the file {@code <prefix>/a/b} in the
 * container {@code <prefix>/a}. The queries are not versioned, so the access option is not used.
 */
public class StoredQueryResourceResolutionStrategy implements IResourceResolutionStrategy {

	/** The storage of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The type of the queries. */
	private final EStoredQueryType queryType;

	/** Constructor. */
	public StoredQueryResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem,
			EStoredQueryType queryType) {
		this.projectStorageSystem = projectStorageSystem;
		this.queryType = queryType;
	}

	/** Returns the paths of all queries. */
	private List<String> getQueryPaths() throws StorageException {
		List<String> paths = new ArrayList<>();
		for (String name : StoredQueryIndex.openIndex(projectStorageSystem, queryType).getAllQueryNames()) {
			// Example: with prefix "<prefix>", the query name "a/b" gives the path "<prefix>/a/b".
			paths.add(queryType.getUniformPathType().getPrefix() + UniformPathUtils.SEPARATOR + name);
		}
		return paths;
	}

	/** Returns the path without trailing separator. */
	private static String toPath(UniformPath uniformPath) {
		return StringUtils.stripSuffix(uniformPath.toString(), UniformPathUtils.SEPARATOR);
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		// The trailing separator is dropped, so "<prefix>/a/" and "<prefix>/a" are the same path.
		String path = toPath(uniformPath);
		List<String> queryPaths = getQueryPaths();
		// The exact match on a query path is checked first, so a path that is both a query and a
		// folder of other queries counts as a file.
		if (queryPaths.contains(path)) {
			return EResourceType.FILE;
		}
		// The prefix counts as a container even when no query exists, although buildContainer then
		// returns null for it. The separator appended to path keeps "<prefix>/ab" from matching
		// the folder "<prefix>/a".
		if (path.equals(queryType.getUniformPathType().getPrefix())
				|| queryPaths.stream().anyMatch(queryPath -> queryPath.startsWith(path + UniformPathUtils.SEPARATOR))) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.UNKNOWN;
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean followSingleChildContainers, @Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		ContainerInfo container = getContainerInfoForPath(uniformPath, historyAccessOption);
		// No query below the path means no container and an empty map. followSingleChildContainers
		// is not used.
		if (container == null) {
			return new HashMap<>();
		}
		return container.getChildrenWithResourceType();
	}

	@Override
	public @Nullable ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return buildContainer(toPath(uniformPath), getQueryPaths());
	}

	@Override
	public List<@Nullable ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		// The query names are read once and shared by all paths, and the result lines up with the
		// input.
		List<String> queryPaths = getQueryPaths();
		List<@Nullable ContainerInfo> result = new ArrayList<>();
		for (UniformPath uniformPath : uniformPaths) {
			result.add(buildContainer(toPath(uniformPath), queryPaths));
		}
		return result;
	}

	/** Builds the container of the queries below the path, or returns {@code null} if there are none. */
	private static @Nullable ContainerInfo buildContainer(String path, List<String> queryPaths) {
		ContainerInfo container = new ContainerInfo(path);
		// Appending the separator limits the match to paths strictly below this one, at any depth.
		String prefix = path + UniformPathUtils.SEPARATOR;
		for (String queryPath : queryPaths) {
			if (!queryPath.startsWith(prefix)) {
				continue;
			}
			String rest = queryPath.substring(prefix.length());
			int separator = rest.indexOf(UniformPathUtils.SEPARATOR);
			// No further separator means the query sits directly in this container. It becomes a
			// file whose hash is the digest of its path string.
			if (separator < 0) {
				container.insertOrUpdateChildElementWithHash(queryPath, ContainerInfo.calculateContentDigest(queryPath));
			} else {
				// A deeper query adds only its first segment as a child container, and this runs
				// once per query below that segment. Example: for path "<prefix>/a", the query
				// "<prefix>/a/c/d" adds "<prefix>/a/c".
				container.insertOrUpdateChildContainer(prefix + rest.substring(0, separator), "");
			}
		}
		// An empty container means nothing is stored below the path, which covers file paths and
		// unknown paths alike.
		if (container.isEmpty()) {
			return null;
		}
		return container;
	}
}
