package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * The index keeping a list of all projects known to Melnevo so their meta data
 * may be persisted across restarts. This index does not know the relations
 * between versions, revisions, or timestamps of different projects.
 * <p>
 * <b>Side note:</b><br>
 * This index is marked as a global index.
 */
@Index(name = ProjectIndex.INDEX_NAME)
@IndexWithCache(ProjectIndex.ProjectInfoCache.class)
public class ProjectIndex extends SerializationBasedValueIndexBase<ProjectInfo> implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Index name. */
	public static final String INDEX_NAME = "projects";

	private final SynchronizedCacheAccess<ProjectInfoCache> projectInfoCacheAccess;

	/** Constructor. */
	public ProjectIndex(IStore store, SynchronizedCacheAccess<ProjectInfoCache> projectInfoCacheAccess) {
		super(store);
		this.projectInfoCacheAccess = projectInfoCacheAccess;
	}

	/**
	 * If the given alias is known, this returns the corresponding {@link ProjectInfo}, otherwise it returns null.
	 */
	private ProjectInfo findProjectForAlias(String alias) throws StorageException {
		// Alias lookup goes through the cache, which is rebuilt from storage after any
		// invalidation.
		return projectInfoCacheAccess.getOrUpdate(projectInfoCache -> projectInfoCache.findProjectForAlias(alias, this));
	}

	/**
	 * Not supported. Use {@link #setProject(ProjectInfo)} instead.
	 */
	@Override
	public void setOrMergeValue(String key, ProjectInfo value,
			BinaryOperator<ProjectInfo> mergeFunction)
			throws UnsupportedOperationException {
		// All writes go through setProject, because only that method invalidates the alias cache.
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/**
	 * Not supported. Use {@link #setProject(ProjectInfo)} instead.
	 */
	@Override
	public void setOrMergeValues(PairList<String, ProjectInfo> keysAndValues,
			BinaryOperator<ProjectInfo> mergeFunction) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/** Sets the info for the given project. */
	public void setProject(ProjectInfo projectInfo) throws StorageException {
		CCSMAssert.isNotNull(projectInfo);
		CCSMAssert.isNotNull(projectInfo.getId());
		// The project id is the storage key. Every write invalidates both cached views.
		super.setValue(projectInfo.getId(), projectInfo);
		projectInfoCacheAccess.invalidate("Project updated: " + projectInfo.getId());
	}

	/**
	 * Not supported. Use {@link #setProject(ProjectInfo)} instead.
	 */
	@Override
	public void setValue(String key, ProjectInfo value) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/**
	 * Not supported. Use {@link #setProject(ProjectInfo)} instead.
	 */
	@Override
	public void setValues(PairList<String, ProjectInfo> values) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	@Override
	public void removeValue(String projectId) throws StorageException {
		super.removeValue(projectId);
		// Invalidated after removal, so the next rebuild no longer contains the project.
		projectInfoCacheAccess.invalidate("Project removed: " + projectId);
	}

	@Override
	public void removeValues(Collection<String> keys) {
		// needs cache update
		throw new UnsupportedOperationException("Use removeValue instead.");
	}

	/**
	 * This should not be used. Use method {@link #getProjectWithoutAliasResolution(String)} or {@link #resolveProject(String)} instead.
	 */
	@Override
	public ProjectInfo getValue(String key) {
		// Forces callers to choose explicitly between alias resolution and a lookup by id only.
		throw new UnsupportedOperationException(
				"Use resolveProject or in special cases getProjectWithoutAliasResolution instead.");
	}

	/**
	 * Returns the info for the given project including resolve of alias to project ID if necessary.
	 *
	 * <p>
	 * If no such project exists, <code>null</code> is returned.
	 */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		// An alias wins over an id. If a string is the alias of one project and the id of another,
		// the alias owner is returned.
		ProjectInfo projectInfo = findProjectForAlias(projectIdOrAlias);
		if (projectInfo == null) {
			projectInfo = super.getValue(projectIdOrAlias);
		}
		return projectInfo;
	}

	/** Returns the info for the given project excluding possible alias resolution to project ID. */
	public ProjectInfo getProjectWithoutAliasResolution(String projectId) throws StorageException {
		return super.getValue(projectId);
	}

	/** Resolves a Melnevo alias (if it is one) to the projectId. */
	public String resolveToProjectId(String projectIdOrAlias) throws StorageException {
		// Null is returned unchanged without touching the cache.
		if (projectIdOrAlias == null) {
			return null;
		}

		ProjectInfo project = findProjectForAlias(projectIdOrAlias);
		if (project != null) {
			return project.getId();
		}
		// Unknown strings are returned as given, without checking that such an id exists.
		return projectIdOrAlias;
	}

	/**
	 * Returns the id of the parent of the given project (or of the project itself if it has no parent) together with
	 * the ids of all child projects of that project.
	 */
	public Set<String> getRelatedProjects(String projectId) throws StorageException {
		Set<String> relatedProjectIds = new HashSet<>();

		// No alias resolution, so the argument must be a real id.
		ProjectInfo projectInfo = getProjectWithoutAliasResolution(projectId);
		if (projectInfo == null) {
			LOGGER.error("Requested related projects for non-existing project id " + projectId
					+ ". Falling back to no related projects.");
			return relatedProjectIds;
		}

		Optional<String> parentProjectId = projectInfo.getParentProjectId().map(InternalProjectId::toString);
		// For a child "c1" of "p" the result is "p" plus all children of "p", siblings included. A
		// project without a parent yields itself plus its children.
		String potentialParentProjectId = parentProjectId.orElseGet(projectInfo::getId);
		relatedProjectIds.add(potentialParentProjectId);
		relatedProjectIds.addAll(getChildProjects(potentialParentProjectId));
		return relatedProjectIds;
	}

	/**
	 * Determines all child projects of the given parent project.
	 */
	private List<String> getChildProjects(String parentProjectId) throws StorageException {
		List<String> childProjectIds = new ArrayList<>();
		// A linear scan over all cached projects on every call.
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			if (projectInfo.getParentProjectId().isPresent() && projectInfo.getParentProjectId().get().toString()
					.equals(parentProjectId)) {
				childProjectIds.add(projectInfo.getId());
			}
		}
		return childProjectIds;
	}

	/**
	 * Returns all {@link ProjectInfo}s available in Melnevo. Uses caching.
	 */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		return projectInfoCacheAccess.getOrUpdate(projectInfoCache -> projectInfoCache.getAllProjectInfos(this));
	}

	/**
	 * Returns the project name for a given project id or project alias. If the parameter is neither an ID or an alias, this method returns the given
	 * parameter value.
	 */
	public String findProjectName(String projectIdOrAlias) throws StorageException {
		// Falls back to the given string when no project matches or it has no name.
		ProjectInfo projectInfo = resolveProject(projectIdOrAlias);
		if (projectInfo != null && projectInfo.getName() != null) {
			return projectInfo.getName();
		}
		return projectIdOrAlias;
	}

	/**
	 * Resolves all projects which match a pattern in the list either as alias or project id.
	 *
	 * @param crossAnnotationProjects a list of Ant patterns (e.g. project ids or aliases)
	 * @return project ids which match the pattern
	 */
	public Set<String> resolvePatterns(List<String> crossAnnotationProjects) throws StorageException {
		Set<String> matchingProjectIds = new HashSet<>();
		// Reads storage directly rather than the cache. An empty pattern list yields an empty set.
		List<ProjectInfo> allProjectInfos = getAllEntries().extractSecondList();
		List<Pattern> projectPatterns = CollectionUtils.map(crossAnnotationProjects, projectAntString -> AntPatternUtils.convertPattern(projectAntString, true));
		for (Pattern projectAliasOrIdPattern : projectPatterns) {
			matchingProjectIds.addAll(
					CollectionUtils.filterAndMap(allProjectInfos, projectInfo -> matchesAliasOrId(projectInfo,
							projectAliasOrIdPattern), ProjectInfo::getId));
		}
		return matchingProjectIds;
	}

	private static boolean matchesAliasOrId(ProjectInfo projectInfo, Pattern projectAliasOrIdPattern) {
		// The pattern must match the whole internal id or one of the public ids.
		return projectAliasOrIdPattern.matcher(projectInfo.getId()).matches() || projectInfo.getPublicIds().stream()
				.anyMatch(publicId -> projectAliasOrIdPattern.matcher(publicId.toString()).matches());
	}

	/** Returns the info for the given project, or null if there is no such project. */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		if (projectId instanceof InternalProjectId) {
			return getProjectWithoutAliasResolution(projectId.toString());
		}
		return resolveProject(projectId.toString());
	}

	/** Returns the info for the given project (id or alias), if there is such a project. */
	public Optional<ProjectInfo> tryResolveProject(String projectIdOrAlias) throws StorageException {
		return Optional.ofNullable(resolveProject(projectIdOrAlias));
	}

	/** Returns the info for the given project, if there is such a project. */
	public Optional<ProjectInfo> tryResolveProject(IProjectId projectId) throws StorageException {
		return Optional.ofNullable(resolveProject(projectId));
	}

	/** Returns the info for the project with the given internal id (without resolving public ids), if it exists. */
	public Optional<ProjectInfo> getProjectWithoutPublicIdResolution(InternalProjectId internalProjectId)
			throws StorageException {
		return Optional.ofNullable(getProjectWithoutAliasResolution(internalProjectId.toString()));
	}

	/**
	 * Returns the internal id of the given project.
	 *
	 * @throws IllegalArgumentException
	 *             if there is no such project.
	 */
	public InternalProjectId resolveToInternalId(IProjectId projectId) throws StorageException {
		if (projectId instanceof InternalProjectId internalProjectId) {
			return internalProjectId;
		}
		return resolveToInternalId(projectId.toString());
	}

	/**
	 * Returns the internal id of the project with the given id or alias.
	 *
	 * @throws IllegalArgumentException
	 *             if there is no such project.
	 */
	public InternalProjectId resolveToInternalId(String projectIdOrAlias) throws StorageException {
		return tryResolveProject(projectIdOrAlias).map(ProjectInfo::getInternalId)
				.orElseThrow(() -> new IllegalArgumentException("Unknown project: " + projectIdOrAlias));
	}

	/** Returns the internal id of the given project, if it exists. */
	public Optional<InternalProjectId> tryResolveToInternalId(IProjectId projectId) throws StorageException {
		return tryResolveProject(projectId).map(ProjectInfo::getInternalId);
	}

	/** Resolves a public id or alias (if it is one) to the internal id of its project. */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		return resolveToProjectId(projectIdOrAlias);
	}

	/** Returns the name of the given project, or its id if there is no such project. */
	public String findProjectName(IProjectId projectId) throws StorageException {
		return findProjectName(projectId.toString());
	}

	/** Returns the primary public ids of all projects. */
	public List<PublicProjectId> getAllPrimaryPublicProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(), ProjectInfo::getPrimaryPublicId);
	}

	/** Returns the internal ids of all projects. */
	public List<InternalProjectId> getAllInternalProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(), ProjectInfo::getInternalId);
	}

	/** Cache for the project infos. */
	public static class ProjectInfoCache extends StorageCacheBase {

		/**
		 * Maps all {@link ProjectInfo}s by each of their public ids (the primary id and the aliases). See {@link #getAllProjectInfos(ProjectIndex)}
		 * for how to get all {@link ProjectInfo}s. If you rename a project, this cache is completely flushed.
		 */
		private Map<String, ProjectInfo> projectInfosByProjectAlias = null;

		/** All {@link ProjectInfo}s available in the index. If you rename a project, this cache is completely flushed. */
		private List<ProjectInfo> allProjectInfos = null;

		/** See {@link ProjectIndex#findProjectForAlias(String)}. */
		private ProjectInfo findProjectForAlias(String alias, ProjectIndex projectIndex) throws StorageException {
			ensureCacheIsValid(projectIndex);
			// If two projects share an alias, the one later in entry order wins.
			return projectInfosByProjectAlias.get(alias);
		}

		/** See {@link ProjectIndex#getAllProjectInfos()}. */
		private List<ProjectInfo> getAllProjectInfos(ProjectIndex projectIndex) throws StorageException {
			ensureCacheIsValid(projectIndex);
			return allProjectInfos;
		}

		/** Invalidates the cached project infos. */
		public synchronized void invalidateThreadSafe() {
			// Clearing both fields makes the next access rebuild everything.
			projectInfosByProjectAlias = null;
			allProjectInfos = null;
		}

		/**
		 * Ensures that the cache is valid, i.e. recalculates the cache if it is invalid.
		 */
		private void ensureCacheIsValid(ProjectIndex projectIndex) throws StorageException {
			if (projectInfosByProjectAlias != null && allProjectInfos != null) {
				return;
			}

			// If reading the entries throws, allProjectInfos stays null, so the next call rebuilds
			// again.
			projectInfosByProjectAlias = new HashMap<>();

			allProjectInfos = projectIndex.getAllEntries().extractSecondList();
			for (ProjectInfo project : allProjectInfos) {
				// Every public id of a project (the primary one and its aliases) resolves to it.
				for (PublicProjectId publicId : project.getPublicIds()) {
					projectInfosByProjectAlias.put(publicId.toString(), project);
				}
			}
		}
	}

}
