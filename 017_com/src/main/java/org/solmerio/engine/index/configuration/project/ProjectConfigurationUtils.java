package org.solmerio.engine.index.configuration.project;

import java.util.regex.Pattern;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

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

		// Checked before the pattern test because "__global__" consists only of allowed characters
		// and would otherwise pass as a valid id.
		if ("__global__".equals(config.getId())) {
			throw new ProjectConfigurationException(
					"__global__ is a reserved identifier and cannot be used as project id.");
		}

		if (StringUtils.isEmpty(config.getId())) {
			throw new ProjectConfigurationException("Missing project id!");
		}
		// The pattern needs at least one character, so an empty id would also fail here. The
		// emptiness check above just gives a clearer message.
		if (!ProjectConfigurationUtils.isValidIdOrAlias(config.getId())) {
			throw new ProjectConfigurationException(
					"Invalid project id! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}

		// An empty alias is stored as null so the duplicate check below skips it. Without this,
		// two projects with "" as alias would collide.
		if (StringUtils.isEmpty(config.getAlias())) {
			// normalize potentially empty alias
			config.setAlias(null);
		} else if (!ProjectConfigurationUtils.isValidIdOrAlias(config.getAlias())) {
			throw new ProjectConfigurationException(
					"Invalid project alias! May only contain alphanumeric characters, underscore, hyphen and dot.");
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

		// Only an existing project id is checked here, without alias resolution. An alias equal to
		// the new id is not caught by this lookup.
		if (projectIndex.getProjectWithoutAliasResolution(config.getId()) != null) {
			throw new ProjectConfigurationException("Project with ID " + config.getId() + " already exists!");
		}

		String alias = config.getAlias();
		if (alias != null) {
			// Linear scan over all projects. The new alias is compared only against other aliases,
			// not against existing project ids.
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				if (alias.equals(projectInfo.getAlias())) {
					throw new ProjectConfigurationException("The alias is already in use by another project!");
				}
			}
		}
	}

	/** Checks if a String is a valid ID or alias, i.e. matches {@link #PROJECT_ID_REGEX} */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		// Uses matches(), so the whole string must fit. For example, "my.proj-1" passes, while
		// "aliases" and "a b" fail. A null argument is not handled here.
		return PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}

	/** Determines the analysis profile from the given project configuration. */
	public static AnalysisProfile determineAnalysisProfile(IndexLayer indexLayer, ProjectConfiguration config)
			throws ProjectConfigurationException, StorageException {
		AnalysisProfile embedded = config.getEmbeddedProfile();
		String profileRef = config.getAnalysisProfileName();

		// Exactly one of the two profile sources must be given. An empty profile name counts as
		// not given.
		if (!StringUtils.isEmpty(profileRef) && embedded != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}
		if (StringUtils.isEmpty(profileRef) && embedded == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		AnalysisProfile instance = embedded;
		if (instance == null) {
			AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();

			// The referenced profile is looked up by name only when no embedded profile exists. An
			// unknown name is turned into a configuration error instead of returning null.
			instance = analysisProfileIndex.getValue(profileRef);
			if (instance == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileRef + "!");
			}
		}

		return instance;
	}

	/** Retrieve the analysis profile name associated with the project. */
	public static String getAnalysisProfileNameForProject(
			String projectName, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration config = getProjectConfiguration(projectName, indexLayer);
		return config.getAnalysisProfileName();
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
		ProjectConfiguration config = metaIndex.getValue(ProjectConfiguration.class);
		if (removeInstance) {
			// This mutates the instance returned by the meta index. If no configuration is stored
			// and config is null, this line throws.
			config.setEmbeddedProfile(null);
		}
		return config;
	}

}
