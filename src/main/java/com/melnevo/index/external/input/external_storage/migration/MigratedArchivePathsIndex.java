package com.melnevo.index.external.input.external_storage.migration;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that stores paths of archives that have already been migrated.
 * We need this list so that the migration job is idempotent even when an archive is stored more than
 * once in the latest version store.
 */
@Index(name = "migrated-archive-paths", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class MigratedArchivePathsIndex implements IGlobalIndex {

    // Every operation takes the same named lock, so a read never observes a store or clear midway.
    private static final String LOCK_SUFFIX = "LOCK";

    private final KeysOnlyIndex<String> delegate;

    public MigratedArchivePathsIndex(IStore store) {
        // Only keys are stored; presence of a path is the whole record.
        this.delegate = KeysOnlyIndex.forString(store);
    }

    public void addMigratedPath(String archivePath) throws StorageException {
        // Storing an already present path leaves a single key, which is what keeps repeated
        // migration of the same archive idempotent.
        delegate.runLocked(LOCK_SUFFIX, () -> delegate.storeKey(archivePath));
    }

    public boolean wasMigrated(String archivePath) throws StorageException {
        return delegate.computeLocked(LOCK_SUFFIX, () -> delegate.hasKey(archivePath));
    }

    public List<String> getAllPaths() throws StorageException {
        return delegate.computeLocked(LOCK_SUFFIX, delegate::listKeys);
    }

    /**
     * Clears the internal list.
     */
    public void clear() throws StorageException {
        // Clearing makes every archive count as not yet migrated on the next run.
        delegate.runLocked(LOCK_SUFFIX, delegate::clear);
    }
}
