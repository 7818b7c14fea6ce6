package com.melnevo.index.repository.filesystem;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches the files of a file system repository per base directory, and the change set of the revision the cache
 * was written at. The index is branched, so each revision sees the files as they were then.
 */
@Index(name = FileSystemCacheIndex.PLACEHOLDER, options = EStorageOption.BRANCHED, valueClasses = {
		FileSystemCacheEntry.class, RepositoryChangeSet.class })
public class FileSystemCacheIndex extends ProjectIndexWithDynamicNameBase {

	/** The index name to be dynamically replaced with the actual index name. */
	public static final String PLACEHOLDER = "fs-cache-placeholder";

	/** Key of the change set; file keys start with the absolute base directory, so they never equal it. */
	private static final String CHANGE_SET_KEY = "#change-set";

	private final ValueIndex<FileSystemCacheEntry> entries;

	private final ValueIndex<RepositoryChangeSet> changeSets;

	public FileSystemCacheIndex(IStore store) {
		super(store);
		entries = ValueIndex.forSerializable(store);
		changeSets = ValueIndex.forSerializable(store);
	}

	/** @see IProjectIndexWithDynamicName#createIndexName(String, String) */
	public static String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	/** Returns the cached files below the base directory. */
	public List<FileSystemCacheEntry> getFileSystemCacheEntries(String baseDirectory) throws StorageException {
		return entries.getEntriesStartingWith(createKey(baseDirectory, "")).getSecondList();
	}

	/** Returns the cached file, or null if it is not cached. */
	public @Nullable FileSystemCacheEntry getFileSystemCacheEntry(String baseDirectory, String path)
			throws StorageException {
		return entries.getValue(createKey(baseDirectory, path));
	}

	/** Caches the file. */
	public void setFileSystemCacheEntry(String baseDirectory, String path, FileSystemCacheEntry entry)
			throws StorageException {
		entries.setValue(createKey(baseDirectory, path), entry);
	}

	/** Removes the file from the cache. */
	public void removeFileSystemCacheEntry(String baseDirectory, String path) throws StorageException {
		entries.removeValue(createKey(baseDirectory, path));
	}

	/** Stores the change set of the revision the index is written at. */
	public void setChangeSet(RepositoryChangeSet changeSet) throws StorageException {
		changeSets.setValue(CHANGE_SET_KEY, changeSet);
	}

	/** Returns the change set of the revision the index is read at, or null. */
	public @Nullable RepositoryChangeSet getChangeSet() throws StorageException {
		return changeSets.getValue(CHANGE_SET_KEY);
	}

	private static String createKey(String baseDirectory, String path) {
		return baseDirectory + "\0" + path;
	}
}
