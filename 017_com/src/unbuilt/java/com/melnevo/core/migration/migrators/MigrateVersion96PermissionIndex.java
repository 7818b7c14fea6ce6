/*
 * Renames three permission enum constants in the global permissions store from their METRICS names
 * to QUERIES names. The old-to-new name map is passed to EnumRenameMigratorBase.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.util.Map;

import org.solmerio.lib.commons.test.ThreadSafe;

/** Renames the enum entry names for the query-related permissions. */
@ThreadSafe
public class MigrateVersion96PermissionIndex extends EnumRenameMigratorBase {

    /** Constructor. */
    public MigrateVersion96PermissionIndex() {
        // Keys are the stored old names and values are the new ones. For example,
        // EDIT_ISSUE_METRICS is rewritten to EDIT_ISSUE_QUERIES.
        super(true, Map.of(
                "EDIT_ISSUE_METRICS", "EDIT_ISSUE_QUERIES",
                "EDIT_SPEC_ITEM_METRICS", "EDIT_SPEC_ITEM_QUERIES",
                "EDIT_TEST_QUERY_METRICS", "EDIT_TEST_QUERIES"));
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V96;
    }

    @Override
    public String getStoreName() {
        return "permissions";
    }

    @Override
    public EStorageMigratorType getType() {
        return EStorageMigratorType.GLOBAL;
    }
}
