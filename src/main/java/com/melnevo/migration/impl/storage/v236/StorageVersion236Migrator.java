/*
 * Copies the permissions store unchanged into the output store, then rewrites the role-assignment
 * records there. Each entry whose key starts with "ROLE_ASSIGNMENTS" is LZ4-decompressed and
 * deserialized through a ClassNameMigrator into local intermediate copies of the stored classes.
 * If the entry's global roles include the instance admin role, the owner basic role on the SAP
 * connections scope is added and the record is serialized, compressed and written back under the
 * same key. The copy must come first, because the rewrite reads and writes only the output store.
 */
package com.melnevo.migration.impl.storage.v236;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.migration.impl.storage.ClassNameMigrator;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116EBasicRole;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ESubjectType;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116InternalProjectId;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ProjectIdBase;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116PublicProjectId;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * See {@link EStorageSystemVersion#STORAGE_SYSTEM_V236} .
 */
@ThreadSafe
public class StorageVersion236Migrator implements IBatchStorageMigrator {

	/**
	 * Matched exactly and case-sensitively against the stored global role names through
	 * Set.contains.
	 */
	private static final String INSTANCE_ADMIN_ROLE = "Instance Admin";
	/**
	 * Filled once by the constructor, then used by migrate for both reading and writing records.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** The constructor. */
	public StorageVersion236Migrator() {
		// Maps each class name found in the stored bytes to a local copy, so records load without
		// the current classes. The subject type and project id types need entries too, because
		// they are reachable from the role assignment fields.
		this.classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.SubjectRoleAssignments",
				V236SubjectRoleAssignments.class);
		this.classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EBasicPermissionScope",
				V236EBasicPermissionScope.class);
		this.classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.ESubjectType",
				V116ESubjectType.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V236;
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
	public void migrate(IStore inStore, IStore outStore,
			IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Entries that are not role assignments, and assignments without the admin role, reach the
		// output only through this copy.
		StorageUtils.copyStore(inStore, outStore);
		migrateRoleAssignments(outStore);
	}

	private void migrateRoleAssignments(IStore store) throws StorageException {
		ConvenientStore instanceStore = new ConvenientStore(store);
		// The key prefix is the only filter, so every entry returned is expected to deserialize as
		// V236SubjectRoleAssignments; the cast fails otherwise.
		PairList<byte[], byte[]> entriesStartingWith = instanceStore
				.getEntriesStartingWith("ROLE_ASSIGNMENTS");
		for (Pair<byte[], byte[]> entry : entriesStartingWith) {
			V236SubjectRoleAssignments roleAssignment = (V236SubjectRoleAssignments) classNameMigrator
					.deserialize(LZ4Utils.decompress(entry.getSecond()));

			// Records without the role are left as copied. A second run adds nothing new, because
			// the scope's role set ignores a name it already holds.
			if (roleAssignment.getGlobalRoleNames()
					.contains(INSTANCE_ADMIN_ROLE)) {
				// Instance admins get the owner role on SAP connections.
				roleAssignment.addGlobalBasicRole(
						V236EBasicPermissionScope.SAP_CONNECTIONS,
						V116EBasicRole.OWNER);
				// Reverses the read order (serialize, then compress) and overwrites the copied
				// value under the original key.
				store.put(entry.getFirst(), LZ4Utils
						.compress(classNameMigrator.serialize(roleAssignment)));
			}
		}
	}
}
