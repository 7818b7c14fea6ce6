package com.melnevo.index.resource.rust;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for storing and retrieving information about Rust crate paths when parsing {@code Cargo.toml} files.
 * <p>
 * Stores the mapping from crate name to {@link RustCrateInfo}, which includes the library entry point path,
 * all defined features, and the enabled default features.
 */
@Index(name = "rust-crate-paths", options = EStorageOption.BRANCHED, valueClasses = { RustCrateInfo.class })
public class RustCratePathsIndex extends IndexBase implements IProjectIndex {

	private final ValueIndex<RustCrateInfo> delegate;

	public RustCratePathsIndex(IStore store) {
		super(store);
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Stores information for a list of crates where the crate name is the key. */
	public void storeCrateInfo(PairList<String, RustCrateInfo> crateNamesToInfo) throws StorageException {
		// Entries are keyed by crate name, so a later crate with the same name replaces the stored
		// one.
		delegate.setValues(crateNamesToInfo);
	}

	/** Deletes the stored information of all crates with the specified libPaths. */
	public void removeStoredCratePathsForLibPaths(Set<String> libPaths) throws StorageException {
		// Matching is on the lib path value, so every crate name sharing a removed lib path is
		// deleted together.
		List<String> crateNames = new ArrayList<>();
		for (ImmutablePair<String, RustCrateInfo> entry : delegate.getAllEntries()) {
			if (libPaths.contains(entry.getSecond().libPath())) {
				crateNames.add(entry.getFirst());
			}
		}
		delegate.removeValues(crateNames);
	}

	/** Returns the crate info for a crate name if present. */
	public Optional<RustCrateInfo> getCrateInfo(String crateName) throws StorageException {
		return Optional.ofNullable(delegate.getValue(crateName));
	}

	/** Returns the library path for a crate name if present. */
	public Optional<String> getLibPathForCrateName(String crateName) throws StorageException {
		return getCrateInfo(crateName).map(RustCrateInfo::libPath);
	}

	/** Returns a pair list of all stored crates. */
	public PairList<String, RustCrateInfo> getAllCrateInfo() throws StorageException {
		PairList<String, RustCrateInfo> result = new PairList<>();
		for (ImmutablePair<String, RustCrateInfo> entry : delegate.getAllEntries()) {
			result.add(entry.getFirst(), entry.getSecond());
		}
		return result;
	}

	/**
	 * Finds the crate that owns a given file by checking if the file's path starts with a crate's directory.
	 * Returns the first matching crate, or empty if no crate is found.
	 */
	public Optional<RustCrateInfo> findCrateForFile(String uniformPath) throws StorageException {
		// Entries are scanned in store order and the first prefix match wins, so with nested
		// crates an outer crate can be returned for a file of an inner crate.
		for (ImmutablePair<String, RustCrateInfo> entry : delegate.getAllEntries()) {
			RustCrateInfo info = entry.getSecond();
			String libPath = info.libPath();
			int lastSlash = libPath.lastIndexOf('/');
			// The crate directory is the lib file's directory, e.g. "a/src/lib.rs" gives "a/src";
			// a lib path with no '/' gives "", and then only a file path starting with "/" or
			// equal to "" matches.
			String crateDir = lastSlash > 0 ? libPath.substring(0, lastSlash) : "";
			// Appending "/" keeps "a/src" from matching "a/src2/x.rs".
			if (uniformPath.startsWith(crateDir + "/") || uniformPath.equals(crateDir)) {
				return Optional.of(info);
			}
		}
		return Optional.empty();
	}
}
