package com.melnevo.migration.impl.storage.v198;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.permissions.roles.RoleBase;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Re-creates all roles to replace 'internal' flags by 'mutable' flags. See
 * implementation note within {@link #asMutable(RoleBase, Class)}.
 * 
 */
@ThreadSafe
public class StorageVersion198Migrator implements IPointwiseStorageMigrator {

	private static final String GLOBAL_ROLE_PREFIX = "GLOBAL_ROLE#";
	private static final String PROJECT_ROLE_PREFIX = "PROJECT_ROLE#";
	/** Outdated default role keys that have to be removed. */
	private static final Set<String> KEYS_TO_REMOVE = Set.of(GLOBAL_ROLE_PREFIX + "Instance Admin",
			GLOBAL_ROLE_PREFIX + "Monitoring System User", PROJECT_ROLE_PREFIX + "Project Administrator");

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyString = StringUtils.bytesToString(key);
		// The exact outdated default role keys are dropped before the prefix checks, so they are
		// never rewritten.
		if (KEYS_TO_REMOVE.contains(keyString)) {
			return null;
		} else if (keyString.startsWith(GLOBAL_ROLE_PREFIX)) {
			// Each remaining role is rewritten so that its mutable flag is true.
			return PairList.from(key, ensureMutable(value, GlobalRole.class));
		} else if (keyString.startsWith(PROJECT_ROLE_PREFIX)) {
			return PairList.from(key, ensureMutable(value, ProjectRole.class));
		}

		// Keys without a role prefix are copied unchanged.
		return PairList.from(key, value);
	}

	private static <T extends RoleBase<?>> byte[] ensureMutable(byte[] value, Class<T> roleClass)
			throws StorageException {
		// Role values are stored LZ4-compressed; they are decompressed, deserialized, rebuilt and
		// compressed again in the same format.
		byte[] decompressed = LZ4Utils.decompress(value);
		T role = StorageUtils.<T> deserialize(decompressed);
		return LZ4Utils.compress(StorageUtils.serialize(asMutable(role, roleClass)));
	}

	/**
	 * Implementation note: We do not use {@link GlobalRole#mutable()} and
	 * {@link ProjectRole#mutable()} to create {@link GlobalRole}s and
	 * {@link ProjectRole}s with given name, description and permissions, as they
	 * perform validation checks on the describing user input parameters (e.g. does
	 * the {@link RoleBase} name has other special characters than letters or
	 * digits), which will fail for already existing legacy roles. This would break
	 * the migration, as some existing roles (e.g. 'Instance Admin') will trigger
	 * the checks.
	 */
	private static <T extends RoleBase<?>> RoleBase<?> asMutable(T role, Class<T> roleClass) {
		// Any class other than GlobalRole is treated as ProjectRole; migrate only passes these two
		// classes.
		if (roleClass == GlobalRole.class) {
			GlobalRole globalRole = (GlobalRole) role;
			// Name, description and permissions are copied as they are, and only the flag is
			// forced to mutable.
			return new GlobalRole(globalRole.getReadableName(), globalRole.getDescription(), true /* mutable */,
					globalRole.getPermissions());
		} else {
			ProjectRole projectRole = (ProjectRole) role;
			return new ProjectRole(projectRole.getReadableName(), projectRole.getDescription(), true /* mutable */,
					projectRole.getPermissions());
		}

	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V198;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		/** see {@link EStore} */
		return "permissions";
	}

}
