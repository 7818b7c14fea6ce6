/*
 * Grants one new permission to the stored Developer and Project Lead roles of the global
 * permissions store, for storage version V225. Each pair is first checked by its key, and all
 * other entries are returned as they are. For a matching key, the value is decompressed with LZ4
 * and deserialized through a class name migrator that maps the stored class names onto the local
 * V225 copies of the permission classes. The role is then changed, serialized and compressed
 * again, and stored under the same key.
 */
package com.melnevo.migration.impl.storage.v225;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.migration.impl.storage.ClassNameMigrator;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the {@code Developer} and {@code Project Lead} roles of the {@code
 * permissions} store to contain the {@link
 * V225EProjectPermission#SEND_AI_REVIEWS_TO_CCP} permission.
 */
@ThreadSafe
public class StorageVersion225SendAiReviewsToCcpMigrator implements IPointwiseStorageMigrator {

	private static final String PROJECT_ROLE_KEY_PREFIX = "PROJECT_ROLE#";
	/**
	 * Keys must match exactly, such as "PROJECT_ROLE#Developer", so other roles sharing the prefix
	 * are not touched.
	 */
	private static final Set<String> MIGRATED_ROLE_KEYS = Set.of(PROJECT_ROLE_KEY_PREFIX + "Developer",
			PROJECT_ROLE_KEY_PREFIX + "Project Lead");

	/** Class name migrator to resolve renamed classes and fields of the old permissions classes. */
	private final ClassNameMigrator permissionClassNameMigrator = new ClassNameMigrator();

	public StorageVersion225SendAiReviewsToCcpMigrator() {
		// The three mappings are registered once here, before any call to migrate, so
		// deserialization can resolve the stored enum, base class and role class to the copies
		// kept for this version.
		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.EProjectPermission",
				V225EProjectPermission.class);
		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.RoleBase",
				V225RoleBase.class);
		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.ProjectRole",
				V225ProjectRole.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V225;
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
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		if (!MIGRATED_ROLE_KEYS.contains(StringUtils.bytesToString(key))) {
			return PairList.from(key, value);
		}
		// The cast expects both listed keys to hold project roles; any other stored type raises a
		// ClassCastException here.
		V225ProjectRole projectRole = (V225ProjectRole) permissionClassNameMigrator
				.deserialize(LZ4Utils.decompress(value));
		// Permissions are kept in a set, so adding one the role already holds leaves it unchanged
		// before it is written back.
		projectRole.addPermission(V225EProjectPermission.SEND_AI_REVIEWS_TO_CCP);
		return PairList.from(key, LZ4Utils.compress(permissionClassNameMigrator.serialize(projectRole)));
	}

}
