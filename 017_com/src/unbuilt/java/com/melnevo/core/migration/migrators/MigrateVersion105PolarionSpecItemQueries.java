/*
 * Rewrites the query field of each root object in the spec-item-queries store of each project,
 * using the same string replacement that the dashboard migrator reuses. A query may be held inline
 * as a String or as an Integer that refers to a separate string entity in the pool, and both forms
 * are rewritten. The timestamp key is reported as hidden on top of whatever the base class hides.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates all saved queries on Polarion requirements, as we have migrated the names of the queried attributes in this version.
 */
@ThreadSafe
public class MigrateVersion105PolarionSpecItemQueries extends SerializedValueMigratorBase {

    private static final String QUERY_FIELD = "query";

    /** Constructor. */
    public MigrateVersion105PolarionSpecItemQueries() {
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V105;
    }

    @Override
    public String getStoreName() {
        return "spec-item-queries";
    }

    @Override
    public EStorageMigratorType getType() {
        return EStorageMigratorType.PROJECT;
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool)
            throws StorageException, IOException, MigrationException {
        List<SerializedObject> entities = entityPool.getRootEntities(SerializedObject.class);

        for (SerializedObject entity : entities) {
            // Values that are neither String nor Integer, including a missing field, fall through
            // both branches and are left as they are.
            Object query = entity.getFieldValue(QUERY_FIELD);
            if (query instanceof String) {
                String queryString = migrateQuery((String) query);
                entity.setFieldValue(QUERY_FIELD, queryString);
            } else if (query instanceof Integer) {
                // The Integer is an entity id in the pool. The string entity is changed in place
                // rather than the field being replaced, and a null lookup is skipped.
                SerializedStringObject stringEntity = (SerializedStringObject) entityPool.getEntity((Integer) query,
                        SerializedStringObject.class);
                if (stringEntity != null) {
                    stringEntity.setValue(migrateQuery(stringEntity.getValue()));
                }
            }
        }
    }

    /** Replaces the query string. */
    static String migrateQuery(String queryString) {
        // This is a plain literal replacement of every occurrence, quotes included. For example,
        // 'Document name' = 'X' becomes 'Document ID' = 'X', while Document name without quotes is
        // not touched.
        return queryString.replace("'Document name'", "'Document ID'");
    }

    @Override
    protected boolean isHiddenKey(byte[] key) {
        return "last-change-timestamp-key".equals(StringUtils.bytesToString(key)) || super.isHiddenKey(key);
    }
}
