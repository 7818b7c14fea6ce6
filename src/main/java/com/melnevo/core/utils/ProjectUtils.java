package com.melnevo.core.utils;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for {@link ProjectInfo}.
 */
public final class ProjectUtils {

	/**
	 * Resolves the given project id to the primary public id of the project.
	 */
	public static PublicProjectId resolveToPrimaryPublicId(IProjectId projectId,
														   GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		// This relies on resolveProject finding the project; an unknown id is not handled in this
		// method.
		return projectIndex.resolveProject(projectId).getPrimaryPublicId();
	}

	/**
	 * Takes a list of {@link ProjectInfo}s and transforms it to a mapped list of {@link PublicProjectId}s, which are
	 * specifically the primary public ids of all the projects.
	 *
	 * @see #resolveToPrimaryPublicId(IProjectId, GlobalStorageSystem)
	 */
	public static List<PublicProjectId> resolveToPrimaryPublicId(List<ProjectInfo> projects) {
		return CollectionUtils.map(projects, ProjectInfo::getPrimaryPublicId);
	}

	/**
	 * Retrieves the stored {@link ProjectConfiguration} for the given {@link ProjectInfo}
	 */
	public static ProjectConfiguration retrieveProjectConfig(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return retrieveProjectConfig(project.getInternalId(), indexLayer);
	}

	/**
	 * Retrieves the stored {@link ProjectConfiguration} for the given {@link IProjectId}
	 */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// A project with no stored configuration yields null, while the MetaIndex overload below
		// throws in that case.
		if (projectConfiguration == null) {
			return null;
		}

		return retrieveProjectConfig(projectConfiguration);
	}

	/**
	 * Retrieves the stored {@link ProjectConfiguration} for the given {@link MetaIndex}
	 */
	public static ProjectConfiguration retrieveProjectConfig(MetaIndex metaIndex) throws StorageException {
		// requireNonNull throws NullPointerException when the meta index holds no project
		// configuration.
		return retrieveProjectConfig(Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(metaIndex)));
	}

	/**
	 * Initializes the default options of all connectors of the given {@link ProjectConfiguration} and sorts their
	 * options.
	 */
	public static ProjectConfiguration retrieveProjectConfig(ProjectConfiguration projectConfiguration)
			throws StorageException {
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {

			// A connector type that the registry does not know makes the whole call fail with
			// IllegalArgumentException naming the type and project.
			ConnectorDescriptorBase connectorDescriptor =
					ObjectUtils.requireNonNullElseThrow(ConfigRegistry.getInstance()
									.createConnectorDescriptor(connectorConfiguration.getRawType()),
							() -> new IllegalArgumentException(
									"Unknown connector type '%s' used in project %s."
											.formatted(connectorConfiguration.getRawType(),
													projectConfiguration.getPrimaryPublicId())));

			UnmodifiableList<ConfigOptionDescriptorBase> configOptions =
					connectorDescriptor.getVisibleOptions();

			// Add default values for options missing in the stored configuration.
			connectorConfiguration.initializeDefaults(configOptions);

			// Sort the option map by the visibility of the corresponding descriptors.
			connectorConfiguration.sortOptionMap(CollectionUtils.sort(configOptions,
					ConfigOptionDescriptorBase.getByVisibilityComparator()));
		}
		// The configuration is changed in place and returned as the same instance.
		return projectConfiguration;
	}

	private ProjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
