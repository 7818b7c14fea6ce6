/*
 * Rewrites the permissions store one key/value pair at a time. Entries whose key starts with
 * PROJECT_ROLE# are LZ4-decompressed, deserialized as a V116ProjectRole through a class-name
 * migrator, stripped of the EDIT_RETROSPECTIVES permission, then serialized and compressed again
 * under the same key. Every other entry is returned unchanged. The constructor registers seven
 * stored class names, each paired with a V116 class, before any migrate call uses the migrator, so
 * that mapping is the instance's only state.
 */
package com.melnevo.migration.impl.storage.v175;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.migration.impl.storage.ClassNameMigrator;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116EProjectPermission;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ESubjectType;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116InternalProjectId;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ProjectIdBase;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ProjectRole;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116PublicProjectId;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116RoleBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the `edit_retrospectives` permission from all stored project roles.
 */
@ThreadSafe
public class StorageVersion175Migrator implements IPointwiseStorageMigrator {

	private static final String PERMISSION_INDEX_NAME = "permissions";

	/**
	 * Built once in the constructor and used for both deserialize and serialize in migrate, so a
	 * role is written back with the same class mapping it was read with.
	 */
	private final ClassNameMigrator permissionClassNameMigrator;

	public StorageVersion175Migrator() {
		permissionClassNameMigrator = new ClassNameMigrator();
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ESubjectType",
				V116ESubjectType.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.ProjectRole",
				V116ProjectRole.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EProjectPermission",
				V116EProjectPermission.class);
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.RoleBase",
				V116RoleBase.class);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V175;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		return PERMISSION_INDEX_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value)
			throws StorageException {
		String keyString = StringUtils.bytesToString(key);

		// Keys are compared as strings, and any key without the PROJECT_ROLE# prefix passes
		// through byte-for-byte with its value.
		if (!keyString.startsWith("PROJECT_ROLE#")) {
			// ignore everything that's not a project role
			return PairList.from(key, value);
		}

		// Values are stored LZ4-compressed, so they are decompressed before deserializing; the
		// cast expects every PROJECT_ROLE# value to hold a project role.
		V116ProjectRole projectRole = (V116ProjectRole) permissionClassNameMigrator
				.deserialize(LZ4Utils.decompress(value));
		// If the role does not hold the permission the permission set is left as it is, so running
		// this over already migrated roles keeps their permissions unchanged.
		projectRole.getPermissions().remove(
				V116EProjectPermission.EDIT_RETROSPECTIVES);
		// Serialization and compression run in the reverse order of reading, and the original key
		// is kept so the entry replaces itself.
		return PairList.from(key, LZ4Utils.compress(
				permissionClassNameMigrator.serialize(projectRole)));
	}
}
