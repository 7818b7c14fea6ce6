package com.melnevo.index.dependencies.dart;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stored per branch, keyed by package name with the package's lib folder path as the value.
 */
@Index(name = "dart-package-paths", options = EStorageOption.BRANCHED)
public class DartPackagePathsIndex implements IProjectIndex {

	public static final String PUBSPEC_YAML_FILENAME = "pubspec.yaml";

	/**
	 * Keys are package names and values are uniform paths, so removal by path must scan values.
	 */
	private final ValueIndex<String> delegate;

	public DartPackagePathsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the given package names with their uniform paths. */
	public void storePackageNamesForUniformPaths(
			PairList<String, String> packageNamesWithUniformPaths) throws StorageException {
		delegate.setValues(packageNamesWithUniformPaths);
	}

	/**
	 * Removes the stored package names for the provided uniform paths. Cannot remove contents directly since this
	 * index is mapped from package names to uniform paths, not the other way around.
	 */
	public void removeStoredPackageNamesForPaths(List<String> uniformPaths) throws StorageException {
		// Matches on values, so every package name pointing at one of the given paths is removed.
		delegate.removeValuesMatching(uniformPaths::contains);
	}

	/** Returns the uniform path which has the given package name. */
	public Optional<String> getUniformPathForPackageName(String packageName) throws StorageException {
		// Empty when no package with that name has been stored.
		return Optional.ofNullable(delegate.getValue(packageName));
	}

}
