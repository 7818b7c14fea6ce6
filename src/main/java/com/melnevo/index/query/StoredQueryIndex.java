package com.melnevo.index.query;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index for storing the {@link StoredQueryDescriptor}s.
 * There are three different types of those queries: issue-queries, spec-item-queries, and test-queries.
 * There is one index per stored query type.
 */
@Index(name = StoredQueryIndex.PLACEHOLDER, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK})
public class StoredQueryIndex implements IProjectIndexWithDynamicName, IChangeTrackingIndex {

    // Annotation name only; the real per-type index name is supplied when the index is opened and
    // set through setName.
    public static final String PLACEHOLDER = "queries-placeholder";

    // All reads and writes go through this delegate, which also tracks the last change timestamp
    // reported by getLastChangeTimestamp.
    private final LastChangeTrackingValueIndex<StoredQueryDescriptor> delegate;
    // Set by the storage system after construction; getStoredQueryType depends on it matching one
    // of the enum index names.
    private String indexName;

    /**
     * Type of stored queries.
     */
    public enum EStoredQueryType {
        /** Issue queries. */
        ISSUE("issue-queries", UniformPath.EType.ISSUE_QUERY),
        /** Test queries. */
        TEST("test-queries", UniformPath.EType.TEST_QUERY),
        /** Spec item queries. */
        SPEC_ITEM("spec-item-queries", UniformPath.EType.SPEC_ITEM_QUERY);

        /** Map from index name to query type. */
        private static final Map<String, StoredQueryIndex.EStoredQueryType> NAME_TO_TYPE =
                Arrays.stream(values()).collect(Collectors.toUnmodifiableMap(StoredQueryIndex.EStoredQueryType::getIndexName, Function.identity()));

        private final String indexName;
        private final UniformPath.EType uniformPathType;

        /**
         * Each index name must be unique, since NAME_TO_TYPE is built with toUnmodifiableMap,
         * which throws on duplicate keys during class initialization.
         */
        EStoredQueryType(String indexName, UniformPath.EType uniformPathType) {
            this.indexName = indexName;
            this.uniformPathType = uniformPathType;
        }

        public String getIndexName() {
            return indexName;
        }

        public UniformPath.EType getUniformPathType() {
            return uniformPathType;
        }
    }

    public StoredQueryIndex(IStore store) {
        delegate = new LastChangeTrackingValueIndex<>(store);
    }

    /**
     * Opens the index for the given stored query type of the given project.
     */
    public static StoredQueryIndex openIndex(ProjectStorageSystem projectStorageSystem, EStoredQueryType storedQueryType) throws StorageException {
        // The index name selects which of the three per-type indexes is opened, so each query type
        // lives in its own store.
        return projectStorageSystem.openProjectIndex(StoredQueryIndex.class, storedQueryType.indexName, null);
    }

    @Override
    public OptionalLong getLastChangeTimestamp() throws StorageException {
        return delegate.getLastChangeTimestamp();
    }

    /**
     * Returns all names of stored queries contained in this index without loading their content.
     */
    public List<String> getAllQueryNames() throws StorageException {
        return delegate.getAllKeys();
    }

    /**
     * Returns all stored queries contained in this index.
     */
    public List<StoredQueryDescriptor> getAllQueries() throws StorageException {
        // Loads full descriptors for every key; use getAllQueryNames when only names are needed.
        return delegate.getAllEntries().extractSecondList();
    }

    /**
     * Returns the names of all queries starting with the given prefix.
     */
    public List<String> getQueryNamesStartingWith(String prefix) throws StorageException {
        return delegate.getKeysStartingWith(prefix);
    }

    /**
     * Returns the descriptor of the query with the given name if it exists.
     */
    public Optional<StoredQueryDescriptor> getQuery(String name) throws StorageException {
        // A missing name yields an empty Optional instead of null.
        return Optional.ofNullable(delegate.getValue(name));
    }

    /**
     * Adds the given stored query to the index removing the previous query with the same name.
     */
    public void storeQuery(StoredQueryDescriptor queryDescriptor) throws StorageException {
        // The descriptor name is the key, so storing a query with an existing name replaces the
        // old one.
        delegate.setValue(queryDescriptor.getName(), queryDescriptor);
    }

    /**
     * Removes the stored query with the given name if it exists.
     */
    public void removeQuery(String queryName) throws StorageException {
        delegate.removeValue(queryName);
    }

    @Override
    public void setName(String indexName) {
        this.indexName = indexName;
    }

    @Override
    public String getName() {
        return indexName;
    }

    // Returns null if the index name set via setName is not one of the enum index names, including
    // when it was never set.
    public EStoredQueryType getStoredQueryType() {
        // Reverse lookup from the dynamic index name, e.g. "test-queries" gives TEST.
        return EStoredQueryType.NAME_TO_TYPE.get(indexName);
    }
}
