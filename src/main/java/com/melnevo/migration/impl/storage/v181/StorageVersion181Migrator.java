/*
 * Adds VIEW_USER_STATISTICS to each global role in the permissions store that already holds
 * ACCESS_ADMINISTRATIVE_SERVICES. The constructor registers intermediate V181 classes with a
 * ClassNameMigrator. migrate then uses it to deserialize LZ4-decompressed values and to serialize
 * changed roles before recompressing them. Each key/value pair is handled on its own, and the key
 * is always returned unchanged.
 */
package com.melnevo.migration.impl.storage.v181;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.migration.impl.storage.ClassNameMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates persisted global roles by adding the VIEW_USER_STATISTICS permission to every global role that has the
 * ACCESS_ADMINISTRATIVE_SERVICES permission. A class name migrator maps the persisted permission and role classes to
 * the intermediate classes of this version.
 *
 */
@ThreadSafe
public class StorageVersion181Migrator implements IPointwiseStorageMigrator {

	/** Class name migrator */
	private final ClassNameMigrator permissionClassNameMigrator = new ClassNameMigrator();

	/**
	 * Constructor
	 */
	public StorageVersion181Migrator() {
		// These registrations must exist before migrate runs, because deserialization maps the
		// persisted class names to the V181 classes registered here.
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EGlobalPermission",
				V181EGlobalPermission.class);

		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.RoleBase",
				V181RoleBase.class);

		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.GlobalRole",
				V181GlobalRole.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V181;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "permissions";
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value)
			throws StorageException {
		String globalRoleKey = "GLOBAL_ROLE#";
		String stringKey = StringUtils.bytesToString(key);

		// Only keys that start with GLOBAL_ROLE# are decoded; all other entries skip straight to
		// the final return.
		if (stringKey.startsWith(globalRoleKey)) {
			// The cast relies on each GLOBAL_ROLE# value deserializing to a V181GlobalRole through
			// the mapping registered in the constructor.
			V181GlobalRole globalRole = (V181GlobalRole) permissionClassNameMigrator.deserialize(LZ4Utils.decompress(value));

			if (globalRole.getPermissions().contains(V181EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
				globalRole.addPermission(V181EGlobalPermission.VIEW_USER_STATISTICS);
				// The steps run in order: decompress, deserialize, add the permission, serialize,
				// compress. The rewritten value keeps the original key.
				return PairList.from(key, LZ4Utils.compress(permissionClassNameMigrator.serialize(globalRole)));
			}
		}
		// Non-role entries and roles lacking ACCESS_ADMINISTRATIVE_SERVICES are returned as the
		// original bytes, without being re-encoded.
		return PairList.from(key, value);
	}
}
