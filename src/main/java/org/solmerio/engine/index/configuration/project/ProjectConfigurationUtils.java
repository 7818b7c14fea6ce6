package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Utils for configuring and managing projects.
 */
public class ProjectConfigurationUtils {

	/**
	 * Allowed characters as a regex character class body. The leading hyphen is literal because it
	 * comes first in the class, so it also works inside the negated class below.
	 */
	private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

	/** Project ID must not be "aliases" */
	public static final Pattern PROJECT_ID_REGEX = Pattern
			.compile("^(?!aliases$)[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

	/** Characters forbidden for project IDs */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+|aliases");

	/** Checks the project's name and id. */
	public static void checkProjectNameAndIdAndAlias(IndexLayer indexLayer,
			ProjectConfiguration config)
			throws ProjectConfigurationException, StorageException {

		// The identifiers are checked first: the public ids, the name and the other ids may only
		// contain valid characters, and the public ids must differ.
		Optional<String> identifierError = config.validateIdentifiers();
		if (identifierError.isPresent()) {
			throw new ProjectConfigurationException(identifierError.get());
		}

		for (PublicProjectId publicId : config.getPublicIds()) {
			// Checked before the pattern test because "__global__" consists only of allowed characters
			// and would otherwise pass as a valid id.
			if ("__global__".equals(publicId.toString())) {
				throw new ProjectConfigurationException(
						"__global__ is a reserved identifier and cannot be used as project id.");
			}
			if (!ProjectConfigurationUtils.isValidIdOrAlias(publicId.toString())) {
				throw new ProjectConfigurationException(
						"Invalid project id! May only contain alphanumeric characters, underscore, hyphen and dot.");
			}
		}

		if (StringUtils.isEmpty(config.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}

		// Runs last, so the format errors above are reported without opening the project index.
		ProjectConfigurationUtils.checkDuplicateIdOrAlias(indexLayer, config);
	}

	/**
	 * Checks if there is already a project with this id or alias in the global index
	 */
	private static void checkDuplicateIdOrAlias(IndexLayer indexLayer, ProjectConfiguration config)
			throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();

		if (projectIndex.tryResolveProject(config.getInternalId()).isPresent()) {
			throw new ProjectConfigurationException("Project with ID " + config.getInternalId() + " already exists!");
		}

		// The public ids (primary and alternative ones) resolve to existing projects if they are used.
		for (PublicProjectId publicId : config.getPublicIds()) {
			if (projectIndex.tryResolveProject(publicId).isPresent()) {
				throw new ProjectConfigurationException("Project with ID " + publicId + " already exists!");
			}
		}
	}

	/** Checks if a String is a valid ID or alias, i.e. matches {@link #PROJECT_ID_REGEX} */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		// Uses matches(), so the whole string must fit. For example, "my.proj-1" passes, while
		// "aliases" and "a b" fail. A null argument is not handled here.
		return PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}


	/** Reads the project configuration from the stored project configuration. */
	public static ProjectConfiguration getProjectConfiguration(
			ProjectInfo projectInfo, IndexLayer indexLayer) throws StorageException {

		SchemaAwareStorageSystem storage = indexLayer.openProjectStorageSystem(projectInfo);
		return getProjectConfiguration(storage, false);
	}

	/** Reads the project configuration from the stored project configuration. */
	public static ProjectConfiguration getProjectConfiguration(
			String projectId, IndexLayer indexLayer) throws StorageException {

		SchemaAwareStorageSystem storage = indexLayer.openProjectStorageSystem(projectId);
		return getProjectConfiguration(storage, false);
	}

	/** Reads the project configuration of the given project from its stored project configuration. */
	public static ProjectConfiguration getProjectConfiguration(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(projectId), false);
	}

	/**
	 * Reads the project configuration from the meta index within the given storage
	 * system. If removeInstance is set to true, the embedded analysis profile will
	 * be set to null.
	 */
	public static ProjectConfiguration getProjectConfiguration(
			SchemaAwareStorageSystem storage, boolean removeInstance)
			throws StorageException {
		MetaIndex metaIndex = storage.openProjectIndex(MetaIndex.class, null);
		return getProjectConfiguration(metaIndex, removeInstance);
	}

	/** Reads the project configuration from the meta index within the given storage system. */
	public static @Nullable ProjectConfiguration getProjectConfiguration(SchemaAwareStorageSystem storage)
			throws StorageException {
		return getProjectConfiguration(storage, false);
	}

	/** Reads the project configuration from the given meta index of the project. */
	public static @Nullable ProjectConfiguration getProjectConfiguration(MetaIndex metaIndex)
			throws StorageException {
		return getProjectConfiguration(metaIndex, false);
	}

	/**
	 * Reads the project configuration from the given meta index of the project. If removeInstance is set to true, the
	 * embedded analysis profiles of the code scopes that name their profile are set to null.
	 */
	public static @Nullable ProjectConfiguration getProjectConfiguration(MetaIndex metaIndex,
			boolean removeInstance) throws StorageException {
		ProjectConfiguration config = metaIndex.getValue(ProjectConfiguration.class);
		if (removeInstance && config != null) {
			// This mutates the instance returned by the meta index. Code scopes that only embed
			// their profile keep it, as they would have no profile otherwise.
			for (CodeScope codeScope : config.getCodeScopes()) {
				if (codeScope.getProfile() != null) {
					codeScope.setEmbeddedProfile(null);
				}
			}
		}
		return config;
	}

	/** Reads the project configuration without the embedded profiles (see {@link #getProjectConfiguration(MetaIndex, boolean)}). */
	public static @Nullable ProjectConfiguration getProjectConfigurationWithoutEmbeddedProfile(
			SchemaAwareStorageSystem storage) throws StorageException {
		return getProjectConfiguration(storage, true);
	}

	/** Reads the project configurations of the given projects. */
	public static List<ProjectConfiguration> getProjectConfigurations(List<PublicProjectId> projectIds,
			IndexLayer indexLayer) throws StorageException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		for (PublicProjectId projectId : projectIds) {
			projectConfigurations.add(getProjectConfiguration(projectId, indexLayer));
		}
		return projectConfigurations;
	}

}
