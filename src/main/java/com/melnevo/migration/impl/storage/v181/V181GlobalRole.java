package com.melnevo.migration.impl.storage.v181;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Set;

/**
 * Global role as persisted at storage version 181.
 */
public class V181GlobalRole extends V181RoleBase<V181EGlobalPermission> {
    /** Generated serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param readableName
     *          Readable name of the role.
     *
     * @param description Description of the role.
     *
     * @param isMutable Returns true if objects that use this role can change it.
     *
     * @param permissions
     *          Permissions of this role.
     */
    @JsonCreator
    public V181GlobalRole(String readableName, String description, boolean isMutable, Set<V181EGlobalPermission> permissions) {
        // The parameter order (name, description, mutability, permissions) is passed through
        // unchanged to the base constructor, which assigns each field by name.
        super(readableName, description, isMutable, permissions);
    }
}
