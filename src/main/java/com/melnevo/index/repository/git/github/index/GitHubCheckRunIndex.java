package com.melnevo.index.repository.git.github.index;

import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Remembers the IDs of GitHub check runs that Melnevo published for individual revisions.
 * <p>
 * The index consists of list values rather than individual values, in order to permit publishing GitHub check runs of
 * different kinds (see {@link ECheckRunType}) for the same revision.
 * <p> 
 * The index key of the underlying {@link ValueIndex} is on the form "repository#revision".
 */
@Index(
        name = GitHubCheckRunIndex.INDEX_NAME,
        options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED, EStorageOption.BACKUP },
        valueClasses = {
                GitHubCheckRunEntry.class
        })
public class GitHubCheckRunIndex implements IProjectIndex {

    /**
     * The index name.
     */
    public static final String INDEX_NAME = "github-check-runs";

    /** Delimiter for key. */
    private static final String DELIMITER = "#";

    /** The underlying store */
    private final ValueIndex<ArrayList<GitHubCheckRunEntry>> delegate;

    /** Constructor. */
    public GitHubCheckRunIndex(IStore store) {
        delegate = ValueIndex.forSerializable(store);
    }

    /**
     * Stores the check run ID. If an existing entry for the given arguments exists, all previous check runs of the same
     * type are discarded.
     */
    public void storeId(String revision, PlatformRepositoryIdentifier repositoryIdentifier, ECheckRunType type,
                        Long checkRunId) throws StorageException {

        GitHubCheckRunEntry newEntry = new GitHubCheckRunEntry(checkRunId, type);

        String key = createKey(repositoryIdentifier, revision);
        // Copied into a fresh list so the new entry can be appended whatever list type the helper
        // returned; the old entries of this type are already gone, so each type keeps at most one
        // stored ID.
        ArrayList<GitHubCheckRunEntry> entriesToKeep = new ArrayList<>(getEntriesToKeep(key, type));
        entriesToKeep.add(newEntry);

        // The whole list replaces the previous value; two concurrent writers to the same key can
        // overwrite each other's entries because nothing here locks.
        delegate.setValue(key, entriesToKeep);
    }

    /** Obtain the check run ID for the given commit, if present. */
    public Optional<Long> readId(String revision, PlatformRepositoryIdentifier repositoryIdentifier, ECheckRunType type)
            throws StorageException {

        List<GitHubCheckRunEntry> entries = delegate.getValue(createKey(repositoryIdentifier, revision));
        if (entries == null) {
            return Optional.empty();
        } else {
            // Returns the first match only; storeId keeps a single entry per type, so at most one
            // normally exists.
            return entries.stream().filter(entry -> entry.getCheckRunType() == type)
                          .map(GitHubCheckRunEntry::getCheckRunId).findFirst();
        }
    }

    /**
     * Remove all entries for a given revision. After this call, the index no longer contains ANY values for the given
     * commit.
     */
    public void removeAllCheckRunsForRevision(String revision, PlatformRepositoryIdentifier repositoryIdentifier)
            throws StorageException {
        delegate.removeValue(createKey(repositoryIdentifier, revision));
    }

    /**
     * Removes all check runs of a specific type for a given revision. After this call, the index still contains all
     * other entries for the given revision.
     */
    public void removeCheckRun(String revision, PlatformRepositoryIdentifier repositoryIdentifier, ECheckRunType type)
            throws StorageException {

        String key = createKey(repositoryIdentifier, revision);
        ArrayList<GitHubCheckRunEntry> entriesToKeep = getEntriesToKeep(key, type);
        // An empty list is never stored; the key is removed so readId and readEntriesForRevision
        // see null and return empty results.
        if (entriesToKeep.isEmpty()) {
            delegate.removeValue(key);
        } else {
            delegate.setValue(key, entriesToKeep);
        }
    }

    /** Collects all the existing check runs of other types that do not need to be deleted. */
    private ArrayList<GitHubCheckRunEntry> getEntriesToKeep(String key, ECheckRunType type) throws StorageException {
        ArrayList<GitHubCheckRunEntry> entriesToKeep = delegate.getValue(key);
        if (entriesToKeep == null) {
            // A missing key yields an empty list, which makes removing a type from an unknown
            // revision a no-op apart from the removeValue call.
            return new ArrayList<>();
        }
        // Mutates the list returned by the delegate; callers then write the filtered list back
        // with setValue, so the removal only persists through that write.
        entriesToKeep.removeIf(entry -> entry.getCheckRunType() == type);

        return entriesToKeep;
    }

    /**
     * Read all entries stored in the index.
     */
    public List<GitHubCheckRunInfo> readAll() throws StorageException {
        return delegate.getAllEntries().stream()
                       .flatMap(GitHubCheckRunIndex::augmentEntryWithRevisionAndRepository).toList();
    }

    /**
     * Converts the entries from a key of the delegate index into a stream of {@link GitHubCheckRunInfo}, flattening the
     * inner-list structure of the delegate index.
     */
    private static Stream<GitHubCheckRunInfo> augmentEntryWithRevisionAndRepository(
            Pair<String, ArrayList<GitHubCheckRunEntry>> keyAndEntry) {
        return keyAndEntry.getSecond().stream()
                          .map(entry -> createGitHubCheckRunInfo(keyAndEntry.getFirst(), entry));
    }

    /** Returns all entries for the given revision. */
    public List<GitHubCheckRunInfo> readEntriesForRevision(String revision,
                                                           PlatformRepositoryIdentifier repositoryIdentifier)
            throws StorageException {
        String key = createKey(repositoryIdentifier, revision);
        ArrayList<GitHubCheckRunEntry> entries = delegate.getValue(key);
        if (entries == null) {
            return Collections.emptyList();
        }
        else {
            // The key is passed along so each info recovers repository and revision by splitting
            // it again.
            return CollectionUtils.map(entries, entry -> createGitHubCheckRunInfo(key, entry));
        }
    }

    private static String createKey(PlatformRepositoryIdentifier repositoryIdentifier, String revision) {
        // Example: repository path "org/repo" and revision "abc123" give "org/repo#abc123". A '#'
        // in either part would break the split in createGitHubCheckRunInfo.
        return repositoryIdentifier.asNormalizedRepositoryPath() + DELIMITER + revision;
    }

    /**
     * Constructs a {@link GitHubCheckRunInfo} object from the key and the entry of the delegate index. This is the
     * inverse function of {@link #createKey(PlatformRepositoryIdentifier, String)}.
     */
    private static GitHubCheckRunInfo createGitHubCheckRunInfo(String key, GitHubCheckRunEntry entry) {
        // String.split takes a regular expression; '#' has no special meaning there, so it splits
        // literally.
        String[] repositoryAndRevision = key.split(DELIMITER);
        // Exactly two parts are required, so a key whose repository path or revision contains '#'
        // fails this assertion instead of producing a wrong repository.
        CCSMAssert.isTrue(repositoryAndRevision.length == 2,
                "Invalid key: '" + key + "'. Must consist of the repository name and the revision separated by '" +
                        DELIMITER + "'.");
        String repository = repositoryAndRevision[0];
        String revision = repositoryAndRevision[1];
        return new GitHubCheckRunInfo(revision, PlatformRepositoryIdentifier.fromRepositoryPath(repository), entry);
    }

    /**
     * Clears all remembered GitHub check runs.
     */
    public void clear() throws StorageException {
        delegate.removeAllEntries();
    }
}
