package eu.galriro.check.framework.core.registry;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.melnevo.commons.TextResourceLoader;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** Loads check descriptions from resource files and caches them. */
public class CheckDescriptionLoader {

	private static final String CHECK_DESCRIPTION_DIRECTORY_NAME = "check-descriptions";
	/**
	 * Searched in list order, so a description in the root directory wins over one with the same
	 * path under "sonarlint/".
	 */
	private static final List<String> CHECK_DESCRIPTION_SUBDIRECTORIES_NAMES = List.of("", "sonarlint/");

	/**
	 * Empty results are cached as well, so a missing description is looked up only once per key
	 * until evicted; at most 2000 keys are kept.
	 */
	private static final LoadingCache<CheckDescriptionKey, Optional<String>> CHECK_DESCRIPTION_CACHE = Caffeine
			.newBuilder().maximumSize(2000).build(CheckDescriptionLoader::loadCheckDescription);

	private static TextResourceLoader instance;

	private static TextResourceLoader getLoader() {
		if (instance == null) {
			instance = new TextResourceLoader(CHECK_DESCRIPTION_DIRECTORY_NAME);
		}
		return instance;
	}

	/**
	 * Returns the first subdirectory hit, or empty when no subdirectory holds the path.
	 */
	private static Optional<String> loadCheckDescription(CheckDescriptionKey key) {
		for (String directory : CHECK_DESCRIPTION_SUBDIRECTORIES_NAMES) {
			Optional<String> textResource = getLoader().getTextResource(key.contextClass, directory
					+ key.descriptionPath);

			if (textResource.isPresent()) {
				return textResource;
			}
		}
		return Optional.empty();
	}

	/**
	 * Loads the check description for the checks with the given id from a resource
	 * file with the {@link #CHECK_DESCRIPTION_DIRECTORY_NAME} found in the
	 * classpath of the given context class.
	 */
	public static Optional<String> getCheckDescription(Class<?> contextClass, String descriptionPath) {
		return CHECK_DESCRIPTION_CACHE.get(new CheckDescriptionKey(contextClass, descriptionPath));
	}

	/**
	 * Gets the directory with the given path relative to the check description
	 * resource path {@link #CHECK_DESCRIPTION_DIRECTORY_NAME}.
	 */
	public static Optional<Path> getDirectoryInCheckDescriptions(String descriptionPath) {
		return getLoader().getDirectoryInResourceFolder(descriptionPath);
	}

	/**
	 * Record equality covers both components, so the same class and path always share one cache
	 * entry.
	 */
	private record CheckDescriptionKey(Class<?> contextClass, String descriptionPath) {
	}
}
