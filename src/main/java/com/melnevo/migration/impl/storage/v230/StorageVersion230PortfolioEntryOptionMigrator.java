/*
 * Brings PortfolioEntryOption objects in the project-options store to storage version 230 in two
 * steps over the same entity pool. First a string field for the organization path is added with an
 * empty default. Then each stored entry whose entryId still holds the old null state receives a
 * newly generated UUID. The second step reads only the entryId field, so it does not depend on the
 * first.
 */
package com.melnevo.migration.impl.storage.v230;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the {@link EStorageSystemVersion#STORAGE_SYSTEM_V230} format:
 * <ul>
 *     <li>{@value ENTRY_OPTION_CLASS_NAME} adds field {@value ORGANIZATION_PATH_FIELD}
 *     - defaults to {@code ""}.</li>
 *     <li>{@value ENTRY_OPTION_CLASS_NAME} backfills field {@value ENTRY_ID_FIELD}
 *     that is {@code null} with a random uuid.</li>
 * </ul>
 */
@ThreadSafe
public class StorageVersion230PortfolioEntryOptionMigrator extends SerializedValueMigratorBase {

	private static final String ENTRY_OPTION_CLASS_NAME = "com.melnevo.service.portfolio.PortfolioEntryOption";
	private static final String ORGANIZATION_PATH_FIELD = "organizationPath";
	private static final String ENTRY_ID_FIELD = "entryId";

	private static final String STORE_NAME = "project-options";

	/** Constructor. */
	public StorageVersion230PortfolioEntryOptionMigrator() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		new SerializedClassFieldMigrator(entityPool).addStringField(ENTRY_OPTION_CLASS_NAME, ORGANIZATION_PATH_FIELD,
				"");

		backfillMissingEntryIds(entityPool);
	}

	private static void backfillMissingEntryIds(SerializedEntityPool entityPool) throws IOException {
		SerializedClass entryOptionClass = entityPool.findClass(ENTRY_OPTION_CLASS_NAME);
		// Stops early when the pool holds no such class or the class has no entryId field, leaving
		// the pool as it is.
		if (entryOptionClass == null || !entryOptionClass.containsField(ENTRY_ID_FIELD)) {
			return;
		}

		for (SerializedObject entry : SerializedEntityUtils.findInstancesOf(entryOptionClass, entityPool)) {
			// Compares with the Integer 0, so only that exact value is replaced; any other stored
			// value, such as a handle to an existing UUID, keeps its id.
			if (!Objects.equals(entry.getFieldValue(ENTRY_ID_FIELD), 0)) {
				// only accept the old default state of an uuid as null
				continue;
			}

			// A new UUID object is created in the pool and the field is set to its handle, not to
			// the UUID itself; each matching entry gets its own random value.
			entry.setFieldValue(ENTRY_ID_FIELD,
					SerializationMigrationUtils.createSerializedUuid(UUID.randomUUID(), entityPool).getHandle());
		}
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V230;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
