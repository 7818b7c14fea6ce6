/*
 * URL-decodes the baselineUrlToken string field of FindingsBaseliningOption objects in each
 * project's project-options store. migrate builds a SerializedClassFieldMigrator over the entity
 * pool and has it apply UrlUtils.decodeFromUtf8 to that field. The remaining methods return the
 * version, store name and migrator type.
 */
package com.melnevo.migration.impl.storage.v182;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Url-decodes the baseline url-token of the findings baselining option.
 */
@ThreadSafe
public class StorageVersion182FindingsBaseliningOptionMigrator extends SerializedValueMigratorBase {

    /** The class name for the options */
    private static final String OPTION_CLASS_NAME = "com.melnevo.index.baseline.FindingsBaseliningOption";

    /** The field name of the token */
    private static final String FIELD_NAME = "baselineUrlToken";

    /**
     * Creates a new migrator.
     *
     */
    protected StorageVersion182FindingsBaseliningOptionMigrator() {
        // Passes the same flag to SerializedValueMigratorBase as the v180 migrator does. Because
        // the constructor is protected, only this package or subclasses can create instances.
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        // Shares version V182 with the assessment trend slide migrator in the same package.
        return EStorageSystemVersion.STORAGE_SYSTEM_V182;
    }

    @Override
    public EStorageMigratorType getType() {
        return EStorageMigratorType.PROJECT;
    }

    @Override
    public String getStoreName() {
        return "project-options";
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
        // Uses the generic field updater with UrlUtils.decodeFromUtf8 as the transform for each
        // value, so this method does not iterate over entities itself.
        new SerializedClassFieldMigrator(entityPool).updateStringFieldValue(OPTION_CLASS_NAME, FIELD_NAME,
                UrlUtils::decodeFromUtf8);
    }
}
