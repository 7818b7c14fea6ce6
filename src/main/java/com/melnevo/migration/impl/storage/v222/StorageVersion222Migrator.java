/*
 * Renames generalComment to summaryComment in the stored form of one serialized response class
 * within each project's ai-merge-request-review store, for storage version V222. The inherited
 * base passes each value's entity pool to migrate, which changes only that class's description and
 * leaves other classes as they are.
 */
package com.melnevo.migration.impl.storage.v222;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This class migrates the serialized {@code AiReviewResponse} class:
 * The field {@code generalComment} was renamed to {@code summaryComment}.
 */
@ThreadSafe
public class StorageVersion222Migrator extends SerializedValueMigratorBase {

	private static final String SERIALIZED_CLASS_NAME = "com.melnevo.index.ai.merge_request.response.AiReviewResponse";
	private static final String OLD_FIELD = "generalComment";
	private static final String NEW_FIELD = "summaryComment";
	private static final String STORE_NAME = "ai-merge-request-review";

	public StorageVersion222Migrator() {
		// False is handed to the base constructor here, unlike the v220 migrator; in the v226 base
		// this parameter carries the compressed flag.
		super(false);
	}

	@Override
	public String getStoreName() {
		return STORE_NAME;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V222;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedClass = entityPool.findClass(SERIALIZED_CLASS_NAME);
		// Values whose pool never mentions the class need no change and keep their current form.
		if (serializedClass == null) {
			return;
		}
		serializedClass.renameField(OLD_FIELD, NEW_FIELD);
	}

}
