package org.solmerio.engine.index.util;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utils for project IDs.
 */
public class ProjectUtils {

	/**
	 * Resolves a Project ID or Alias to the project Alias or the Project ID. This method is preferred for UI
	 * purposes, where alias are preferred.
	 */
	public static String resolveToProjectAliasOrId(String idOrAlias,
			SchemaAwareStorageSystem managementSchemaAwareStore) throws StorageException {
		ProjectIndex projectIndex = managementSchemaAwareStore.openGlobalIndex(ProjectIndex.class, null);
		// Prefers the alias for display and falls back to the id.
		return projectIndex.resolveProject(idOrAlias).getProjectAliasOrId();
	}

	/**
	 * Resolves a Project ID or Alias to the project Id. This method is preferred for server purposes, where only Ids
	 * can be used.
	 */
	public static String resolveToProjectId(String idOrAlias, SchemaAwareStorageSystem managementSchemaAwareStore)
			throws StorageException {
		ProjectIndex projectIndex = managementSchemaAwareStore.openGlobalIndex(ProjectIndex.class, null);
		return projectIndex.resolveToProjectId(idOrAlias);
	}

	/** Applies {@link ProjectInfo#getProjectAliasOrId()} on every item of the list. */
	public static List<String> resolveToProjectAliasesOrIds(List<ProjectInfo> allProjects) {
		return CollectionUtils.map(allProjects, ProjectInfo::getProjectAliasOrId);
	}

	/** Returns all public ids (primary ids and aliases) of the given projects. */
	public static List<PublicProjectId> resolveToAllPublicIds(List<ProjectInfo> projects) {
		return projects.stream().flatMap(project -> project.getPublicIds().stream()).toList();
	}

	/** Reads the configuration definition for the given project. */
	public static ProjectConfiguration retrieveProjectConfig(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return retrieveProjectConfig(project.getId(), indexLayer);
	}

	/** Reads the configuration definition for the given project. */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return retrieveProjectConfig(projectId.toString(), indexLayer);
	}

	/**
	 * Reads the configuration definition for the given project and sorts the options of each connector by
	 * visibility.
	 */
	public static ProjectConfiguration retrieveProjectConfig(String projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase connectorDescriptor = ConfigRegistry.getInstance()
					.createConnectorDescriptor(connector.getType());
			// Fails for a connector type the registry cannot create, since its options could not
			// be sorted.
			CCSMAssert.isNotNull(connectorDescriptor, "Unknown or unlicensed connector type '" + connector.getType()
					+ "' used in project " + projectId);

			List<ConfigOptionDescriptorBase> sortedOptionDescriptors = CollectionUtils.sort(
					connectorDescriptor.getOptions(), ConfigOptionDescriptorBase.getByVisibilityComparator());

			// Options are reordered by the visibility order of the descriptor's options.
			connector.sortOptionMap(sortedOptionDescriptors);
		}

		return projectConfiguration;
	}

	/**
	 * Resolves a list of Project IDs or Aliases to project Ids. This method is preferred for server purposes, where
	 * only Ids can be used.
	 */
	public static List<String> resolveToProjectIds(Collection<String> projectIdsOrAliases,
			SchemaAwareStorageSystem store) throws StorageException {
		ProjectIndex projectIndex = store.openGlobalIndex(ProjectIndex.class, null);
		// The first id or alias that fails to resolve aborts the whole mapping with its exception.
		return CollectionUtils.mapWithException(projectIdsOrAliases,
				projectIndex::resolveToProjectId);
	}

}
