package com.melnevo.index.migration.v225_send_ai_reviews_to_ccp;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Mirrored at version 225 for migration.
 */
public abstract class V225RoleBase<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The readable name of this role.
     */
    private final String readableName;

    /**
     * The description of this role.
     */
    private final String description;

    /**
     * The permissions of this role.
     * <p>
     * This set is mutable so that migrations can add new permissions to this role.
     */
    private final Set<T> permissions;

    /**
     * Whether this role can be modified or deleted.
     */
    private final boolean isMutable;

    /**
     * Constructor.
     */
    protected V225RoleBase(String readableName, String description, T[] permissions) {
        this.readableName = readableName;
        this.description = description;
        // A hash set drops duplicate permissions and lets addPermission add entries after
        // deserialization.
        this.permissions = CollectionUtils.asHashSet(permissions);
        this.isMutable = true;
    }

    /**
     * Returns permissions associated with this role (mutable!).
     */
    public Set<T> getPermissions() {
        // Returns the live set, so changes made by callers show up in the role.
        return permissions;
    }

    /**
     * Adds a permission to this role.
     */
    public void addPermission(T permission) {
        // Adding a permission that is already present has no effect.
        this.permissions.add(permission);
    }
}
