package com.melnevo.core.migration.store;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

import net.jpountz.lz4.LZ4Exception;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/**
 * Migrates the Java-serialized values of a store entry by entry on the level of the serialized entities (classes,
 * fields, objects), so that the old classes need not exist anymore.
 */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/** Whether the values are stored compressed (as stores with the COMPRESSED option hold them). */
	private final boolean compressed;

	/** Constructor. */
	protected SerializedValueMigratorBase(boolean compressed) {
		this.compressed = compressed;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		if (isHiddenKey(key)) {
			return PairList.from(key, value);
		}
		try {
			byte[] plainValue = value;
			if (compressed) {
				plainValue = LZ4Utils.decompress(value);
			}
			SerializedEntityPool entityPool = SerializedEntityParser.parse(plainValue);
			migrate(entityPool);
			byte[] migratedValue = SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			if (compressed) {
				migratedValue = LZ4Utils.compress(migratedValue);
			}
			return PairList.from(migrateKey(key), migratedValue);
		} catch (IOException | MigrationException | LZ4Exception e) {
			throw new StorageException("Migrating the value of " + new String(key, java.nio.charset.StandardCharsets.UTF_8)
					+ " in " + getStoreName() + " failed: " + e.getMessage(), e);
		}
	}

	/** Migrates the serialized entities of one value in place. */
	protected abstract void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException;

	/** Returns the key under which the migrated value is stored; by default the same key. */
	protected byte[] migrateKey(byte[] key) {
		return key;
	}

	/** Renames the class (if the pool holds it) in the class descriptors and field types of the pool. */
	protected static void renameClass(String oldName, String newName, SerializedEntityPool entityPool) {
		entityPool.renameClass(oldName, newName);
	}

	/** Whether the entry of the key is left as it is (e.g. keys holding no serialized objects). */
	protected boolean isHiddenKey(byte[] key) {
		return false;
	}
}
