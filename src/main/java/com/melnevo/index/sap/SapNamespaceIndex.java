/*
 * Global keys-only index of SAP-owned namespace names. addNamespaces stores each name under a key
 * prefixed with "sap:". getAllSapOwnedNamespaces strips that prefix from the stored keys and
 * merges the names with a built-in list read once from a class resource.
 */
package com.melnevo.index.sap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.resources.Resource;

/**
 * A single global index storing the names of SAP-owned namespaces as keys.
 */
@Index(name = SapNamespaceIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class SapNamespaceIndex implements IGlobalIndex {

    static final String INDEX_NAME = "sap-namespaces";

    private static final String SAP_NAMESPACE_KEY_PREFIX = "sap:";

    private static final String BUILT_IN_NAMESPACES_RESOURCE = "sap-standard-namespaces.txt";

    /**
     * Loaded once at class initialization and shared by all instances; lookups copy it, so callers
     * cannot change it.
     */
    private static final Set<String> BUILT_IN_SAP_OWNED_NAMESPACES = parseBuiltInNamespaces();

    private final KeysOnlyIndex<String> delegate;

    public SapNamespaceIndex(IStore store) {
        delegate = KeysOnlyIndex.forString(store);
    }

    /**
     * Stores the given namespace names so they can be provided again via {@link #getAllSapOwnedNamespaces()} later.
     */
    public void addNamespaces(Collection<String> namespaces) throws StorageException {
        // Names are stored as given, without lower-casing; storing the same name again maps to the
        // same key.
        delegate.storeKeys(namespaces.stream().map(SapNamespaceIndex::key).toList());
    }

    /**
     * @return All previously added SAP namespaces - both built-in and custom ones.
     */
    public Set<String> getAllSapOwnedNamespaces() throws StorageException {
        // Starts from a copy of the built-in set, so adding stored names never alters the shared
        // constant, and duplicates from both sources collapse.
        Set<String> namespaces = new HashSet<>(BUILT_IN_SAP_OWNED_NAMESPACES);
        // Removing the prefix restores the stored name: the key "sap:/abc/" yields "/abc/".
        delegate.streamKeysStartingWith(SAP_NAMESPACE_KEY_PREFIX).map(key -> key.substring(SAP_NAMESPACE_KEY_PREFIX.length()))
                .forEach(namespaces::add);
        return namespaces;
    }

    private static String key(String namespace) {
        return SAP_NAMESPACE_KEY_PREFIX + namespace;
    }

    private static Set<String> parseBuiltInNamespaces() {
        Set<String> namespaces = new HashSet<>();
        String content = Resource.of(SapNamespaceIndex.class, BUILT_IN_NAMESPACES_RESOURCE).getContent();
        // One name per line. Blank lines and lines starting with "#" are skipped, and names are
        // lower-cased to match the names parsed from uploaded files.
        for (String line : content.split("\n")) {
            String trimmedLine = line.strip();
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                continue;
            }
            namespaces.add(trimmedLine.toLowerCase());
        }
        return namespaces;
    }
}
