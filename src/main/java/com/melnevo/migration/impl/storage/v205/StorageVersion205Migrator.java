/*
 * Copies the permissions store unchanged into the output and then edits only the output, in two
 * steps. First, every role-assignment entry whose global roles include "Instance Admin" gets the
 * owner basic role on the portfolio overview scope and is written back. Second, a global role
 * holding the create-portfolio-overviews permission is stored under a fixed key. Stored role
 * assignments are read through a ClassNameMigrator that maps their recorded class names onto the
 * local V205 and V116 copies, so entries can be deserialized, changed and serialized again. The
 * copy must come first because both later steps read and write only the output store.
 */
package com.melnevo.migration.impl.storage.v205;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.migration.impl.storage.ClassNameMigrator;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116EBasicRole;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ESubjectType;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116InternalProjectId;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116ProjectIdBase;
import com.melnevo.migration.impl.storage.shared.v116_permissions.V116PublicProjectId;

import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the permissions store: subjects with the instance admin role get the
 * owner role on portfolio overviews, and the "Portfolio Overview Manager" role is
 * written to the store.
 */
@ThreadSafe
public class StorageVersion205Migrator implements IBatchStorageMigrator {

	/** Name of the default instance admin role */
	private static final String INSTANCE_ADMIN_ROLE = "Instance Admin";

	/** The storage key of the "Portfolio Overview Manager" role */
	private static final String PORTFOLIO_OVERVIEW_MANAGER_ROLE_KEY = "GLOBAL_ROLE#Portfolio Overview Manager";

	/**
	 * Set up once in the constructor and afterwards used only to deserialize and serialize role
	 * assignments.
	 */
	private final ClassNameMigrator classNameMigrator;

	/** Constructor */
	public StorageVersion205Migrator() {
		// The assignment object refers to the subject type, the scope enum and project ids, so
		// each stored class name in that object graph is given a local counterpart here.
		classNameMigrator = new ClassNameMigrator();
		classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.SubjectRoleAssignments",
				V205SubjectRoleAssignments.class
		);
		classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EBasicPermissionScope",
				V205EBasicPermissionScope.class
		);
		classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.ESubjectType",
				V116ESubjectType.class
		);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class
		);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class
		);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class
		);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V205;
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
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// After this copy, the output holds every input entry, and the later steps overwrite only
		// selected keys.
		StorageUtils.copyStore(input, output);

		migrateRoleAssignments(output);
		writePortfolioOverviewManagerRole(output);
	}

	/**
	 * Adds the owner role on portfolio overviews to every subject that has the
	 * instance admin role.
	 */
	private void migrateRoleAssignments(IStore store) throws StorageException {
		ConvenientStore convenientStore = new ConvenientStore(store);
		// Every value under this prefix is expected to be an LZ4-compressed, serialized
		// role-assignment object.
		PairList<byte[], byte[]> roleAssignments = convenientStore.getEntriesStartingWith(
				"ROLE_ASSIGNMENTS"
		);

		for (Pair<byte[], byte[]> entry : roleAssignments) {
			// The value is decompressed before it is deserialized, the reverse of how it is
			// written back below. The cast assumes no other object type is stored under the
			// prefix.
			V205SubjectRoleAssignments roleAssignment = (V205SubjectRoleAssignments) classNameMigrator
					.deserialize(LZ4Utils.decompress(entry.getSecond()));
			// The match on the role name is exact and case-sensitive. Entries without the role are
			// not rewritten at all.
			if (roleAssignment.getGlobalRoleNames().contains(INSTANCE_ADMIN_ROLE)) {
				// The roles on a scope form a set, so a subject that already has the owner role on
				// portfolio overviews ends up with the same content.
				roleAssignment
						.addGlobalBasicRole(V205EBasicPermissionScope.PORTFOLIO_OVERVIEWS, V116EBasicRole.OWNER);
				// Writing under the original key replaces the old value, compressed the same way
				// it was read.
				store.put(entry.getFirst(), LZ4Utils.compress(classNameMigrator.serialize(roleAssignment)));
			}
		}
	}

	/**
	 * Writes the "Portfolio Overview Manager" role with permission {@link EGlobalPermission#CREATE_PORTFOLIO_OVERVIEWS} into the storage
	 */
	private static void writePortfolioOverviewManagerRole(IStore store) throws StorageException {
		// The role name must match the part of the storage key after "GLOBAL_ROLE#".
		GlobalRole role = new GlobalRole("Portfolio Overview Manager",
				"The portfolio overview manager allows creating portfolio overviews.",
				true, Set.of(EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS));
		// This write is unconditional, so any entry already under this key is replaced.
		store.put(StringUtils.stringToBytes(PORTFOLIO_OVERVIEW_MANAGER_ROLE_KEY),
				LZ4Utils.compress(StorageUtils.serialize(role)));
	}
}
