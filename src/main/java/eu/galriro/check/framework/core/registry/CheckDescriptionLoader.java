package eu.galriro.check.framework.core.registry;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.melnevo.commons.TextResourceLoader;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Class responsible for retrieving markdown check descriptions files and directories within the check descriptions.
 */
public class CheckDescriptionLoader {

	/** Name of the directory where the MD check descriptions are located. */
	public static final String CHECK_DESCRIPTION_DIRECTORY_NAME = "check-descriptions";

	/**
	 * Additional subdirectories (relative to the {@link #CHECK_DESCRIPTION_DIRECTORY_NAME}, where check descriptions can
	 * exist.
	 */
	private static final List<String> CHECK_DESCRIPTION_SUBDIRECTORIES_NAMES = List.of("", "sonarlint/");

	/**
	 * A cache mapping {@link CheckDescriptionKey}s to the markdown content of the check descriptions.
	 */
	private static final LoadingCache<CheckDescriptionKey, Optional<String>> CHECK_DESCRIPTION_CACHE =
			Caffeine.newBuilder().maximumSize(2_000)
			.build(CheckDescriptionLoader::loadCheckDescription);

	private static TextResourceLoader instance;

	/**
	 * Created lazily on first use and then reused. The null check is not synchronized, so
	 * concurrent first calls may each build a loader; only the last one assigned is kept.
	 */
	private static TextResourceLoader getLoader() {
		if (instance == null) {
			instance = new TextResourceLoader(CHECK_DESCRIPTION_DIRECTORY_NAME);
		}
		return instance;
	}

	private static Optional<String> loadCheckDescription(CheckDescriptionKey key) {
		// Subdirectories are tried in list order, and the first hit wins. The empty entry comes
		// first, so a file directly under the description directory shadows one with the same path
		// under "sonarlint/".
		for (String directory : CHECK_DESCRIPTION_SUBDIRECTORIES_NAMES) {
			Optional<String> textResource = getLoader()
					.getTextResource(key.contextClass, directory + key.descriptionPath());
			if (textResource.isPresent()) {
				return textResource;
			}
		}
		// An empty result is cached like a found one, so a missing description is looked up only
		// once per key until it is evicted.
		return Optional.empty();
	}

	/** Returns the description for the given check implementation class or empty if it doesn't have one. */
	public static Optional<String> getCheckDescription(Class<?> contextClass, String descriptionPath) {
		// The key is the pair of class and path, so the same path requested with two different
		// context classes is cached and resolved separately.
		return CHECK_DESCRIPTION_CACHE.get(new CheckDescriptionKey(contextClass, descriptionPath));
	}

	public static Optional<Path> getDirectoryInCheckDescriptions(String descriptionPath) {
		return getLoader().getDirectoryInResourceFolder(descriptionPath);
	}

	/**
	 * Record equality over both components is what lets the cache reuse entries.
	 */
	private record CheckDescriptionKey(Class<?> contextClass, String descriptionPath) {
	}
}
