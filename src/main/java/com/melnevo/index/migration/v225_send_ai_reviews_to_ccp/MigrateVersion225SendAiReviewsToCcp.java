/*
 * Adds the SEND_AI_REVIEWS_TO_CCP permission to stored project roles in the permissions store
 * during the global V225 migration. Each entry arrives as a key/value byte pair. Entries whose key
 * names the Developer or Project Lead role are LZ4-decompressed and deserialized into V225 mirror
 * classes. The permission is then added, and the role is re-serialized and compressed. Every other
 * entry is handed back unchanged. The constructor registers the class mappings that migrate relies
 * on, so they exist before any entry is processed.
 */
package com.melnevo.index.migration.v225_send_ai_reviews_to_ccp;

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
 * V225 adds the {@link V225EProjectPermission#SEND_AI_REVIEWS_TO_CCP} permission to the Developer and Project Lead
 * role definitions.
 */
@ThreadSafe
public class MigrateVersion225SendAiReviewsToCcp implements IPointwiseStorageMigrator {

	private static final String PROJECT_ROLE_KEY_PREFIX = "PROJECT_ROLE#";

	/**
	 * Matched against the whole decoded key, e.g. "PROJECT_ROLE#Developer"; role keys for any
	 * other role name fall through unchanged.
	 */
	private static final Set<String> MIGRATED_ROLE_KEYS = Set.of(PROJECT_ROLE_KEY_PREFIX + "Developer",
			PROJECT_ROLE_KEY_PREFIX + "Project Lead");

	/**
	 * Maps the stored production class names onto the V225 mirror classes, so stored roles can be
	 * read and written without the current permission classes.
	 */
	private final ClassNameMigrator permissionClassNameMigrator = new ClassNameMigrator();

	/** Create and configure the class name migrator for permissions. */
	public MigrateVersion225SendAiReviewsToCcp() {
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
		// Unrelated keys are returned as-is in a one-pair list, so the store keeps them untouched.
		if (!MIGRATED_ROLE_KEYS.contains(StringUtils.bytesToString(key))) {
			return PairList.from(key, value);
		}

		// The cast assumes the value under these two keys always holds a serialized project role.
		V225ProjectRole projectRole = (V225ProjectRole) permissionClassNameMigrator
				.deserialize(LZ4Utils.decompress(value));

		// Permissions are held in a set, so running this again on an already migrated role leaves
		// it unchanged.
		projectRole.addPermission(V225EProjectPermission.SEND_AI_REVIEWS_TO_CCP);

		// Same key with the new value, so the stored entry is replaced in place rather than
		// duplicated.
		return PairList.from(key, LZ4Utils.compress(permissionClassNameMigrator.serialize(projectRole)));
	}
}
