/*
 * Re-keys each stored dashboard template by its owner and name, for storage version 59, and keeps
 * the value bytes exactly as they were. migrate builds the new key through extractQualifiedName
 * and discards the old key. extractQualifiedName decompresses the LZ4 value, parses it into an
 * entity pool and reads the template's owner and name strings.
 */
package com.melnevo.core.migration.migrators;

import java.io.IOException;
import java.util.List;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/** Store dashboard templates per owner. */
public class MigrateVersion59DashboardTemplates implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V59;
	}

	private static String extractQualifiedName(byte[] value) throws IOException {
		// The value is decompressed only to read it, so the compressed original can be stored
		// again unchanged.
		byte[] decompressed = LZ4Utils.decompress(value);
		SerializedEntityPool entityPool = SerializedEntityParser.parse(decompressed);
		List<SerializedObject> serializedTemplates = entityPool.getRootEntities(SerializedObject.class);

		// A value with zero or several root objects fails this assertion instead of having one
		// template picked arbitrarily.
		CCSMAssert.isTrue(serializedTemplates.size() == 1, "Each value must contain one template");
		SerializedObject serializedObject = serializedTemplates.get(0);
		// The owner and name fields hold Integer handles to string entities in the pool, not the
		// strings themselves, so each one is resolved through getEntity.
		String owner = entityPool
				.getEntity((Integer) serializedObject.getFieldValue("owner"), SerializedStringObject.class).getValue();
		String name = entityPool
				.getEntity((Integer) serializedObject.getFieldValue("name"), SerializedStringObject.class).getValue();
		// For example, owner "admin" and name "Overview" give the key "admin/Overview".
		return owner + '/' + name;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		try {
			byte[] ownerInElement = StringUtils.stringToBytes(extractQualifiedName(value));
			return PairList.from(ownerInElement, value);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
