package com.melnevo.index.dependencies.javascript;

import java.util.Collection;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the JavaScript packages of the project by their names (from package.json), with the directory of each
 * package, so that imports of a package of the project can be resolved to its files.
 */
@Index(name = "package-json", options = EStorageOption.BRANCHED)
public class PackageJsonIndex implements IProjectIndex {

	/** The name of the files declaring packages. */
	public static final String PACKAGE_JSON_FILENAME = "package.json";

	/** The directories of the packages by the package names. */
	private final ValueIndex<String> delegate;

	/** Constructor. */
	public PackageJsonIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the package names with the directories of the packages. */
	public void storePackageDirectories(PairList<String, String> packageNamesWithDirectories)
			throws StorageException {
		delegate.setValues(packageNamesWithDirectories);
	}

	/** Removes the packages in the given directories. */
	public void removePackagesInDirectories(Collection<String> directories) throws StorageException {
		delegate.removeValuesMatching(directories::contains);
	}

	/** Returns the directory of the package with the name, if it is part of the project. */
	public Optional<String> getPackageDirectory(String packageName) throws StorageException {
		return Optional.ofNullable(delegate.getValue(packageName));
	}
}
