package org.solmerio.engine.index.findings;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingTypeDescription;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Cache which allows retrieval of arbitrary finding descriptions that override
 * the original finding descriptions provided by tools. Descriptions can be
 * provided in .md files in the installation directory of Melnevo following
 * the naming convention
 * {melnevo_cc_dir}/finding-descriptions/{tool}/{finding_type_name}.md .
 */
public class FindingsDescriptionOverrideCache extends StorageCacheBase {

	/** Folder within the installation directory containing description files. */
	public static final String FINDING_DESCRIPTION_FOLDER = "finding-descriptions";

	/** File extension of description files. */
	protected static final String CUSTOM_DESCRIPTION_EXTENSION = ".md";

	/** Cache containing already fetched descriptions. */
	private final LoadingCache<Pair<EAnalysisTool, String>, String> cache =
			CacheBuilder.newBuilder().maximumSize(2000)
					.build(new CacheLoader<Pair<EAnalysisTool, String>, String>() {
						@Override
						public String load(@Nonnull Pair<EAnalysisTool, String> key) {
							return fetchDescriptionFromFile(key.getFirst(), key.getSecond());
						}
					});

	/** All available descriptions. */
	private Set<Pair<EAnalysisTool, String>> availableDescriptionsKeys = null;

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void invalidateThreadSafe() {
		cache.invalidateAll();
		availableDescriptionsKeys = null;
	}

	/**
	 * Adjusts the description of a provided {@link FindingTypeDescription} if a
	 * description is provided by the user.
	 */
	public FindingTypeDescription adjustDescription(FindingTypeDescription typeDescription) {
		// Looks up a user override by the pair of tool and finding type name; null means no
		// override file exists.
		String description = getDescription(typeDescription.getTool(), typeDescription.getName());
		if (description != null) {
			// The replacement keeps name and tool but not the property descriptions, which start
			// empty in the new object.
			return new FindingTypeDescription(typeDescription.getName(), description, typeDescription.getTool());
		}
		return typeDescription;
	}

	/**
	 * Adjusts the description of a provided {@link FindingDescriptor} if a
	 * description is provided by the user.
	 */
	public FindingDescriptor adjustDescription(FindingDescriptor descriptor) {
		String description = getDescription(descriptor.getTool(), descriptor.getName());
		if (description != null) {
			return new FindingDescriptor(descriptor.getName(), descriptor.getTool(), descriptor.getLanguages(),
					descriptor.getEnablement(), description);
		}
		return descriptor;
	}

	/** Returns the to be used description for the finding specified by the given arguments. */
	private String getDescription(EAnalysisTool tool, String name) {
		// The key set must be built first, because the contains check below dereferences it.
		ensureCacheIsValid();
		try {
			// Checking the key set first avoids loading, and so warning, for findings that have no
			// override file.
			if (!availableDescriptionsKeys.contains(Pair.createPair(tool, name))) {
				return null;
			}
			// A null return from the loader would make Guava's LoadingCache throw rather than
			// cache the null; that unchecked exception is caught below as well.
			return cache.get(Pair.createPair(tool, name));
		} catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
			LOGGER.catching(e);
			return null;
		}
	}

	/** Returns a set of all possible cache keys. */
	public Set<Pair<EAnalysisTool, String>> getAllCacheKeys() {
		ensureCacheIsValid();
		return availableDescriptionsKeys;
	}

	/** Initializes the cache if not already present. */
	private void ensureCacheIsValid() {
		// A null key set is the signal that the cache was never built or was invalidated.
		if (availableDescriptionsKeys == null) {
			initializeCache();
		}
	}

	/**
	 * Fetches the finding description for the given tool and finding type from
	 * the corresponding file. If no file is available, null is returned.
	 */
	protected String fetchDescriptionFromFile(EAnalysisTool tool, String name) {
		Optional<File> pathOptional = MelnevoInstallationUtils.locateConfigFile(FINDING_DESCRIPTION_FOLDER);
		if (pathOptional.isPresent()) {
			// The file is expected at <folder>/<tool enum name>/<name>.md, for example
			// <folder>/PMD/Foo.md.
			Path descriptionPath = Paths.get(pathOptional.get().getAbsolutePath(), tool.name(),
					name + CUSTOM_DESCRIPTION_EXTENSION);
			if (Files.exists(descriptionPath)) {
				try {
					return FileSystemUtils.readFileUTF8(descriptionPath.toAbsolutePath().toFile());
				} catch (IOException e) {
					LOGGER.catching(e);
					return null;
				}
			} else {
				LOGGER.warn("File " + descriptionPath + " cannot be found in " + pathOptional.get());
			}
		}
		return null;
	}

	/** Initializes the cache. */
	private void initializeCache() {
		// The key set is always null when this is called, so this always starts with a fresh set.
		if (availableDescriptionsKeys == null) {
			availableDescriptionsKeys = new HashSet<>();
		}
		for (File descriptionFile : getCustomDescriptionFiles()) {
			getKeyFromPath(descriptionFile).ifPresent(availableDescriptionsKeys::add);
		}
		// Made unmodifiable so callers of getAllCacheKeys cannot change the key set.
		availableDescriptionsKeys = CollectionUtils.asUnmodifiable(availableDescriptionsKeys);
	}

	/** Returns a list of all available finding description files. */
	protected List<File> getCustomDescriptionFiles() {
		Optional<File> pathOptional = MelnevoInstallationUtils.locateConfigFile(FINDING_DESCRIPTION_FOLDER);
		if (pathOptional.isPresent()) {
			File path = pathOptional.get();
			return FileSystemUtils.listFilesRecursively(path, new FileExtensionFilter("md"));
		}
		return CollectionUtils.emptyList();
	}

	/**
	 * Extracts the cache key from the given filepath. If the path does not
	 * match the expected format, an empty optional is returned.
	 */
	public static Optional<Pair<EAnalysisTool, String>> getKeyFromPath(File file) {
		List<String> segments = Arrays.asList(FileSystemUtils.getPathSegments(file.getPath()));
		// Keeps the segments from the description folder onward. For
		// "x/finding-descriptions/PMD/Foo.md" that is [finding-descriptions, PMD, Foo.md], so its
		// size is 3.
		List<String> findingDescriptionList = segments.subList(segments.indexOf(FINDING_DESCRIPTION_FOLDER), segments.size());
		// Size 3 means the file sits directly under a tool folder; deeper or shallower files are
		// ignored.
		if (findingDescriptionList.size() == 3) {
			// valueOf throws for a folder name that is not an EAnalysisTool constant.
			EAnalysisTool tool = EAnalysisTool.valueOf(file.getParentFile().getName());
			return Optional.of(Pair.createPair(tool, FileSystemUtils.getFilenameWithoutExtension(file)));
		}
		return Optional.empty();
	}

	/**
	 * Adds a new custom description for testing purposes. Returns an empty
	 * string.
	 */
	/* package */ String addCustomDescriptionTestOnly(FindingTypeDescription typeDescription) {
		ensureCacheIsValid();
		Pair<EAnalysisTool, String> key = Pair.createPair(typeDescription.getTool(), typeDescription.getName());
		// The set is copied because the stored key set is unmodifiable.
		Set<Pair<EAnalysisTool, String>> keys = new HashSet<>(availableDescriptionsKeys);
		keys.add(key);
		availableDescriptionsKeys = CollectionUtils.asUnmodifiable(keys);
		// Putting the value straight into the map bypasses the file loader.
		cache.asMap().put(key, typeDescription.getDescription());
		return "";
	}
}
