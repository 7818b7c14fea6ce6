/*
 * Renames the stored literal STRONG_POSITIVE to POSITIVE in each project store holding the
 * finding-rating enum. migrate returns early when the pool has no entry for the rating class.
 * Otherwise it walks every enum literal entity in the pool and renames those whose name matches,
 * without checking which enum class each belongs to. The getters bind the migrator to version 240
 * and the project migrator type.
 */
package com.melnevo.migration.impl.storage.v240;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Replaces the enum literal {@code STRONG_POSITIVE} with {@code POSITIVE} in stores containing
 * {@code EAiReviewFindingRating}.
 */
@ThreadSafe
public class StorageVersion240Migrator extends SerializedValueMigratorBase {

	private static final String RATING_CLASS_NAME = "com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating";
	private static final String STRONG_POSITIVE = "STRONG_POSITIVE";
	private static final String POSITIVE = "POSITIVE";

	/** Constructor. */
	public StorageVersion240Migrator() {
		super(false);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass ratingClass = entityPool.findClass(RATING_CLASS_NAME);
		if (ratingClass == null) {
			return;
		}

		// Matching is by exact, case-sensitive name, and literals already named POSITIVE are left
		// as they are.
		for (SerializedEnumLiteral enumLiteral : entityPool.getEntities(SerializedEnumLiteral.class)) {
			if (STRONG_POSITIVE.equals(enumLiteral.getLiteralName())) {
				enumLiteral.setLiteralName(POSITIVE);
			}
		}
	}

	@Override
	public String getStoreName() {
		return "ai-merge-request-review-finding-rating";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V240;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
