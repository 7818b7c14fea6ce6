package com.melnevo.migration.impl.storage.v195;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Inserts default value for the new cross-annotation patterns. Also updates the
 * serialized entity pool used to (de-)serialize entities to reflect the changed
 * class of {@link GlobalCustomProjectOptions}.
 * 
 */
@ThreadSafe
public class StorageVersion195Migrator implements IBatchStorageMigrator {

	/** {@link GlobalCustomProjectOptions} key for the cross-annotation projects. */
	private static final String NEW_KEY = "cross-annotation-projects";

	/**
	 * {@inheritDoc}
	 * 
	 * We need to use low-level SerializedObject APIs here as the current file
	 * version does not have the 'crossAnnotationPattern' field yet. This means
	 * that we currently cannot add the {@link GlobalCustomProjectOptions}
	 * class.
	 */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Every existing entry is carried over unchanged first, so the put below only adds or
		// overwrites the single cross-annotation entry.
		StorageUtils.copyStore(input, output);

		// A fresh pool holds just the one new class and its value, independent of any class layout
		// already stored.
		SerializedEntityPool entityPool = new SerializedEntityPool();
		SerializedClass crossAnnotationProjectOptionsClass = entityPool.getOrCreateClass(
				"com.melnevo.core.options.CrossAnnotationProjectsOption",
				new SerializedFieldBase[] { new SerializedObjectField("crossAnnotationPattern", SerializedObjectField.STRING_TYPE) });
		// One class-values block, since the class has no serialized superclass fields.
		List<SerializedClassValues> classValuesList = Collections.singletonList(new SerializedClassValues(1));
		SerializedObject schemaEntry = new SerializedObject(crossAnnotationProjectOptionsClass.getHandle(),
				classValuesList, entityPool);

		try {
			// The default pattern ".*" matches every project name.
			schemaEntry.setFieldValue("crossAnnotationPattern", new SerializedStringObject(".*", entityPool).getHandle());

			byte[] serializedEntities = SerializedEntitySerializer.serializeToBytes(List.of(schemaEntry));
			// Project option keys use the "<p>:" prefix followed by the option key.
			byte[] key = StringUtils.stringToBytes("<p>:" + NEW_KEY);
			// Values in this store are LZ4-compressed serialized entity lists, so the entry is
			// written in the same form.
			output.put(key, LZ4Utils.compress(serializedEntities));
		} catch (IOException e) {
			// Wrapped so callers only have to handle storage failures.
			throw new StorageException(e);
		}
	}

	@Override
	public String getStoreName() {
		/** see {@link EStore} */
		return "project-options";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V195;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}
}
