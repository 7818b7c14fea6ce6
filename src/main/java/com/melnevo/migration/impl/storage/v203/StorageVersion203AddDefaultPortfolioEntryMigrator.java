/*
 * Rebuilds the "project-options" store so that a default portfolio entry replaces the old overview
 * options. migrate copies every input entry to the output and then drops OLD_KEY. It next builds a
 * serialized PortfolioEntryOption in a fresh SerializedEntityPool, filling in fixed defaults and a
 * newly generated UUID. It serializes that entry, compresses it with LZ4 and stores it under
 * NEW_KEY.
 */
package com.melnevo.migration.impl.storage.v203;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Replaces the single {@code portfolio.overview} options by a default
 * {@link com.melnevo.service.portfolio.PortfolioEntryOption}.
 */
@ThreadSafe
public class StorageVersion203AddDefaultPortfolioEntryMigrator implements IBatchStorageMigrator {

	private static final String OLD_KEY = "<p>:portfolio.overview";

	private static final String NEW_KEY = "<p>:portfolio.entry/Default";

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// The copy runs before the removal, so the old overview value is copied over and then
		// deleted from the output, while every other key survives unchanged.
		StorageUtils.copyStore(input, output);
		output.remove(StringUtils.stringToBytes(OLD_KEY));

		// This single pool holds all class descriptors and objects that are created below,
		// including the UUID and enum literal, so they serialize together.
		SerializedEntityPool entityPool = new SerializedEntityPool();
		// The quality goal enum class is registered so that the NOT_SET literal below can
		// reference its handle.
		SerializedClass qualityGoalEnumClass = SerializedClass.createSimpleEnum(entityPool,
				"com.melnevo.index.portfolio.EQualityGoal");

		SerializedClass portfolioEntryClass = entityPool.getOrCreateClass(
				"com.melnevo.service.portfolio.PortfolioEntryOption", new SerializedFieldBase[] {
						// order is defined by the field definition in the Class
						new SerializedObjectField("branch", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("path", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("thresholdConfiguration", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("coverageSources", SerializedObjectField.LIST_TYPE),
						new SerializedObjectField("entryId",
								SerializedObjectField.createJvmNotationFromPlainClassName("java.util.UUID")),
						new SerializedObjectField("qualityGoal", SerializedObjectField
								.createJvmNotationFromPlainClassName("com.melnevo.index.portfolio.EQualityGoal")) });

		List<SerializedClassValues> classValuesList = Collections.singletonList(new SerializedClassValues(1));

		// The entry is built from the class handle and the values list; fields are then set by the
		// names declared in the class above.
		SerializedObject entry = new SerializedObject(portfolioEntryClass.getHandle(), classValuesList, entityPool);
		try {
			entry.setFieldValue("branch", new SerializedStringObject("", entityPool).getHandle());
			// The default entry uses path "/", threshold configuration "Project Default" and
			// quality goal NOT_SET.
			entry.setFieldValue("path", new SerializedStringObject("/", entityPool).getHandle());
			entry.setFieldValue("thresholdConfiguration",
					new SerializedStringObject("Project Default", entityPool).getHandle());
			entry.setFieldValue("coverageSources", 0);
			// The UUID is random, so each run of this migration produces a different entryId.
			entry.setFieldValue("entryId", createSerializedUuid(entityPool).getHandle());
			entry.setFieldValue("qualityGoal",
					new SerializedEnumLiteral(entityPool, qualityGoalEnumClass.getHandle(), "NOT_SET").getHandle());

			// The single entry is serialized as a one-element list and then LZ4-compressed before
			// being stored.
			byte[] serializedEntities = SerializedEntitySerializer.serializeToBytes(List.of(entry));
			byte[] key = StringUtils.stringToBytes(NEW_KEY);

			output.put(key, LZ4Utils.compress(serializedEntities));
		} catch (IOException e) {
			throw new StorageException(e);
		}

	}

	@Override
	public String getStoreName() {
		return "project-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V203;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/**
	 * Registers (or reuses) the java.util.UUID class in the pool with its two long fields, sets a
	 * fixed serial version UID on it, and fills both fields from a fresh UUID.randomUUID() value.
	 */
	private static SerializedObject createSerializedUuid(SerializedEntityPool pool) throws IOException {
		UUID uuid = UUID.randomUUID();
		SerializedClass uuidClass = pool.getOrCreateClass("java.util.UUID", new SerializedFieldBase[] {
				new SerializedLongField("mostSigBits"),
				new SerializedLongField("leastSigBits")
		});
		uuidClass.setSerialVersionUid(-4856846361193249489L);
		List<SerializedClassValues> values = Collections.singletonList(new SerializedClassValues(1));
		SerializedObject uuidObject = new SerializedObject(uuidClass.getHandle(), values, pool);
		uuidObject.setFieldValue("mostSigBits", uuid.getMostSignificantBits());
		uuidObject.setFieldValue("leastSigBits", uuid.getLeastSignificantBits());
		return uuidObject;
	}
}
