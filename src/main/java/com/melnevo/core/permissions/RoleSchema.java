/*
 * Keeps an instance's editable global and project roles in two maps keyed by readable name, beside
 * fixed default roles and the basic roles in a static table shared by all instances. Reads merge
 * fixed and stored roles, and a fixed role wins a name lookup over a stored role of the same name.
 * Writes go through setRole and deleteRole, which validate the role, refuse a protected name
 * ("Instance Admin" for global roles, "Project Administrator" for project roles) and require an
 * existing entry before a rename or delete.
 */
package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.IRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains all known roles except the basic roles.
 */
public class RoleSchema implements Serializable {

    @Serial
    private static final long serialVersionUID = 1;

    private static final Map<String, EBasicRole> BASIC_ROLES = new HashMap<>();

    static {
        // Filled once when the class loads, keyed by readable name; if two constants shared a
        // readable name, the later one would replace the earlier.
        Arrays.stream(EBasicRole.values()).forEach(r -> BASIC_ROLES.put(r.getReadableName(), r));
    }

    private final Map<String, ProjectRole> projectRolesByName = new HashMap<>();
    private final Map<String, GlobalRole> globalRolesByName = new HashMap<>();

    /**
     * Converts {@link EBasicRole#getReadableName() readable name} to basic {@link EBasicRole}. Returns null if there
     * is no such role.
     */
    public EBasicRole getBasicRole(String binaryRoleName) {
        return BASIC_ROLES.get(binaryRoleName);
    }

    /**
     * Checks run in this order, so the first missing piece decides the message; an empty
     * permission set is rejected just like a null one.
     */
    private static void validateRole(IRole<?> role) throws StorageException {
        if (role == null) {
            throw new StorageException("Invalid role null");
        }
        if (role.getReadableName() == null) {
            throw new StorageException("Role is missing a readable name.");
        }
        if (role.getDescription() == null) {
            throw new StorageException("Role is missing a description.");
        }
        Set<?> permissions = role.getPermissions();
        if (permissions == null || permissions.isEmpty()) {
            throw new StorageException("Role is missing permissions.");
        }
    }

    /**
     * Converts {@link GlobalRole#getReadableName() readable name} to {@link GlobalRole} Returns null if there is no
     * such role.
     */
    public GlobalRole getGlobalRole(String roleName) {
        return getRole(globalRolesByName, roleName, DefaultGlobalRoles.FIXED_GLOBAL_ROLES);
    }

    public Set<GlobalRole> getGlobalRoles() {
        return getRoles(globalRolesByName, DefaultGlobalRoles.FIXED_GLOBAL_ROLES);
    }

    public void setGlobalRole(String oldRoleName, GlobalRole newRole) throws StorageException {
        setRole(globalRolesByName, oldRoleName, newRole, "Instance Admin");
    }

    public void deleteGlobalRole(String roleName) throws StorageException {
        deleteRole(globalRolesByName, roleName, "Instance Admin");
    }

    /**
     * Converts {@link ProjectRole#getReadableName() readable name} to {@link ProjectRole} Returns null if there is no
     * such role.
     */
    public ProjectRole getProjectRole(String roleName) {
        return getRole(projectRolesByName, roleName, DefaultProjectRoles.FIXED_PROJECT_ROLES);
    }

    public Set<ProjectRole> getProjectRoles() {
        return getRoles(projectRolesByName, DefaultProjectRoles.FIXED_PROJECT_ROLES);
    }

    public void setProjectRole(String oldRoleName, ProjectRole newRole) throws StorageException {
        setRole(projectRolesByName, oldRoleName, newRole, "Project Administrator");
    }

    public void deleteProjectRole(String roleName) throws StorageException {
        deleteRole(projectRolesByName, roleName, "Project Administrator");
    }

    /**
     * The protected-name check runs first, so deleting "Instance Admin" always reports "Can't
     * change role" even when no such entry is stored. Only the stored map is searched, so a name
     * that exists only among the fixed roles fails with "Role doesn't exist".
     */
    private static void deleteRole(Map<String, ? extends IRole<?>> rolesByReadableName, String existingRoleName,
            String disallowedRoleName) throws StorageException {
        ensureRoleNameAllowed(existingRoleName, disallowedRoleName);
        ensureRoleExists(rolesByReadableName, existingRoleName);
        rolesByReadableName.remove(existingRoleName);
    }

    private static <V extends IRole<?>> V getRole(Map<String, V> rolesByReadableName, String roleName,
            Collection<V> fixedRoles) {
        // A null roleName matches no fixed role and falls through to the map lookup, which then
        // returns null unless a null key was stored.
        Optional<V> optionalFixedRole = fixedRoles.stream()
                .filter(fixedRole -> fixedRole.getReadableName().equals(roleName)).findFirst();
        return optionalFixedRole.orElseGet(() -> rolesByReadableName.get(roleName));
    }

    /**
     * Returns a new set, so callers' changes do not reach the maps; a stored role equal to a fixed
     * one appears only once.
     */
    private static <V extends IRole<?>> Set<V> getRoles(Map<String, V> rolesByReadableName, Collection<V> fixedRoles) {
        Collection<V> dynamicRoles = rolesByReadableName.values();
        Set<V> result = HashSet.newHashSet(dynamicRoles.size() + 1);
        result.addAll(dynamicRoles);
        result.addAll(fixedRoles);
        return result;
    }

    private static <V extends IRole<?>> void setRole(Map<String, V> rolesByReadableName, String oldRoleName, V newRole,
            String disallowedRoleName) throws StorageException {
        validateRole(newRole);
        String newRoleName = newRole.getReadableName();
        // This check runs before the old entry is removed, so a rename to the protected name
        // fails with the old role still in the map.
        ensureRoleNameAllowed(newRoleName, disallowedRoleName);
        // An empty or null old name, or one equal to the new name, means create or overwrite in
        // place. Example: old "Reviewer", new role "Auditor" checks that "Reviewer" exists,
        // removes it and stores "Auditor".
        if (isRoleRename(oldRoleName, newRole)) {
            ensureRoleExists(rolesByReadableName, oldRoleName);
            rolesByReadableName.remove(oldRoleName);
        }
        // Replaces any existing entry with the new name, so a create or rename onto a taken name
        // overwrites that role without error.
        rolesByReadableName.put(newRoleName, newRole);
    }

    private static void ensureRoleNameAllowed(String roleName, String disallowedRoleName) throws StorageException {
        // Called on the constant so a null roleName compares false instead of throwing.
        if (disallowedRoleName.equals(roleName)) {
            throw new StorageException("Can't change role: " + disallowedRoleName);
        }
    }

    private static boolean isRoleRename(String oldRoleName, IRole<?> newRole) {
        return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(newRole.getReadableName());
    }

    private static void ensureRoleExists(Map<String, ? extends IRole<?>> rolesByReadableName, String roleName)
            throws StorageException {
        if (!rolesByReadableName.containsKey(roleName)) {
            throw new StorageException("Role doesn't exist: " + roleName);
        }
    }
}
