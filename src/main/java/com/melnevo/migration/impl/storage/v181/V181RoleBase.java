package com.melnevo.migration.impl.storage.v181;

import java.io.Serializable;
import java.util.Set;

/**
 * Role base.
 */
public abstract class V181RoleBase<T> implements Serializable {

    /** Generated serial version UID */
    private static final long serialVersionUID = 1L;

    /** Readable name of the role */
    private final String readableName;

    /** Description of the role */
    private final String description;

    /** Permissions of this role. */
    private final Set<T> permissions;

    /** Returns true if objects that use this role can change it. */
    private final boolean isMutable;

    /**
     * Constructor
     *
     * @param readableName
     *            Readable name of the role.
     *
     * @param description
     *            Description of the role.
     *
     * @param permissions
     *            Permissions of this role. The set is stored as given, not copied.
     *
     * @param isMutable
     *            True if objects that use this role can change it
     */
    protected V181RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
        this.readableName = readableName;
        this.description = description;
        // The caller's set is kept as the same instance, so addPermission changes it, and it must
        // be mutable for that call to succeed.
        this.permissions = permissions;
        this.isMutable = isMutable;
    }

    /** Returns the permissions of this role */
    public Set<T> getPermissions() {
        return permissions;
    }

    /**
     * Adds a new permission to be contained in this role. Note that invoking this method changes the role.
     */
    public void addPermission(T permission) {
        // This writes into the set returned by getPermissions and passed to the constructor, so
        // every holder of that set sees the new permission.
        permissions.add(permission);
    }
}
