package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps projects to the dashboards that reference them. Each mapping is a key made of the public project ID,
 * {@link #SEPARATOR} and the dashboard ID, with an empty value.
 */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME)
public class ProjectDashboardsMappingIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-dashboards-mapping";

	/** Separates project and dashboard in the keys. */
	private static final String SEPARATOR = "\u0000";

	/** Constructor. */
	public ProjectDashboardsMappingIndex(IStore store) {
		super(store);
	}

	private static String buildKey(PublicProjectId project, UUID dashboardId) {
		return project + SEPARATOR + dashboardId;
	}

	/** Returns the IDs of the dashboards that reference the project. */
	public Set<UUID> getDashboardsForProject(PublicProjectId project) throws StorageException {
		String prefix = project + SEPARATOR;
		Set<UUID> dashboards = new HashSet<>();
		store.scanKeys(prefix, (key, value) -> dashboards
				.add(UUID.fromString(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix))));
		return dashboards;
	}

	/** Adds mappings of the dashboard to the projects. */
	public void addProjectDashboardMappings(UUID dashboardId, Collection<PublicProjectId> projects)
			throws StorageException {
		SetMap<UUID, PublicProjectId> mappings = new SetMap<>();
		mappings.addAll(dashboardId, projects);
		addProjectDashboardMappings(mappings);
	}

	/** Adds mappings of each dashboard to its projects. */
	public void addProjectDashboardMappings(SetMap<UUID, PublicProjectId> projectsByDashboard)
			throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		for (UUID dashboardId : projectsByDashboard.getKeys()) {
			for (PublicProjectId project : projectsByDashboard.getCollectionOrEmpty(dashboardId)) {
				entries.add(buildKey(project, dashboardId), new byte[0]);
			}
		}
		store.putWithStrings(entries);
	}

	/** Removes the mappings of the dashboard to the projects. */
	public void removeMappings(UUID dashboardId, Collection<PublicProjectId> projects) throws StorageException {
		List<String> keys = new ArrayList<>(projects.size());
		for (PublicProjectId project : projects) {
			keys.add(buildKey(project, dashboardId));
		}
		store.removeWithStrings(keys);
	}

	/** Removes all mappings of the dashboard. */
	public void removeMappingsForDashboard(UUID dashboardId) throws StorageException {
		String suffix = SEPARATOR + dashboardId;
		List<String> keys = new ArrayList<>();
		store.scanKeys("", (key, value) -> {
			String keyString = StringUtils.bytesToString(key);
			if (keyString.endsWith(suffix)) {
				keys.add(keyString);
			}
		});
		store.removeWithStrings(keys);
	}
}
