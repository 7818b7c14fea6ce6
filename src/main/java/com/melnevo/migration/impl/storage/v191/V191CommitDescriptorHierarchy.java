package com.melnevo.migration.impl.storage.v191;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the stored commit descriptors to a more shallow hierarchy: entities of
 * {@code ParentedCommitDescriptor} lose their last field set and become entities of its superclass.
 */
public final class V191CommitDescriptorHierarchy {

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V191;

	/**
	 * Shared by both the branched and the unbranched migrations, so every store listed below
	 * changes its entities the same way.
	 */
	private static void doMigrate(SerializedEntityPool entityPool) throws IOException {
		SerializedClass classEntity = entityPool.findClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor");
		if (classEntity == null) {
			// No migration needed if the pool contains no parented commit descriptors.
			return;
		}

		List<SerializedObject> entities = entityPool.getEntities(classEntity);

		for (SerializedObject entity : entities) {
			// Remove the last field set:
			entity.removeFieldSet(entity.getFieldSetCount() - 1);
			// Point the entity to the superclass:
			entity.setClassHandle(classEntity.getSuperClassHandle());
		}
	}

	@ThreadSafe
	private static abstract class UnbranchedStoreMigration extends SerializedValueMigratorBase {
		private final String storeName;
		private final EStorageMigratorType type;

		protected UnbranchedStoreMigration(String storeName, EStorageMigratorType type, boolean compressed) {
			super(compressed);
			this.storeName = storeName;
			this.type = type;
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool)
				throws StorageException, IOException, MigrationException {
			doMigrate(entityPool);
		}

		@Override
		public String getStoreName() {
			return storeName;
		}

		@Override
		public EStorageSystemVersion getVersion() {
			return VERSION;
		}

		@Override
		public EStorageMigratorType getType() {
			return type;
		}
	}

	@ThreadSafe
	private static abstract class BranchedStoreMigration extends BranchBasedStoreBatchMigratorBase {

		private final String storeName;

		protected BranchedStoreMigration(String storeName, boolean compressing) {
			super(VERSION, compressing);
			this.storeName = storeName;
		}

		@Override
		protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				doMigrate(entityPool);
				// Only the root entities are written back, so pool entries not reachable from the
				// roots are dropped.
				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			} catch (IOException e) {
				// Wrapped because migrateValue may throw only StorageException.
				throw new StorageException(e);
			}
		}

		@Override
		public String getStoreName() {
			return storeName;
		}
	}

	@ThreadSafe
	public static class StorageVersion191ExternalAnalysisResultsIndexMigrator extends BranchedStoreMigration {
		public StorageVersion191ExternalAnalysisResultsIndexMigrator() {
			super("external-analysis-results", /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191SlideRenderDataIndexMigrator extends UnbranchedStoreMigration {
		public StorageVersion191SlideRenderDataIndexMigrator() {
			// Slide render data lives in a global store, unlike the project-scoped stores here.
			super("slide-render-data", EStorageMigratorType.GLOBAL, /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191DotNetVersionIndexMigrator extends UnbranchedStoreMigration {
		public StorageVersion191DotNetVersionIndexMigrator() {
			super("dot-net-program-versions", EStorageMigratorType.PROJECT, /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191TaskIndexMigrator extends UnbranchedStoreMigration {
		public StorageVersion191TaskIndexMigrator() {
			super("tasks", EStorageMigratorType.PROJECT, /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191ExternalAnalysisImportSessionIndexMigrator extends UnbranchedStoreMigration {

		/** The commit descriptors are stored with the key prefix "c$%$". */
		private static final byte[] COMMIT_PREFIX = StringUtils.stringToBytes("c$%$");

		/** The unscheduled sessions are stored with the key prefix "u$%$". */
		private static final byte[] UNSCHEDULED_SESSIONS_PREFIX = StringUtils.stringToBytes("u$%$");

		/** The values indexes in Scattered Collection Index are prefixed with "v". */
		private static final byte[] VALUE_INDEX_PREFIX = StringUtils.stringToBytes("v");

		/** The key's of entries which store the corresponding size entry in a Scattered Collection Index contain "$%$s$%$". */
		private static final byte[] SIZE_STORE_INFIX = StringUtils.stringToBytes("$%$s$%$");

		public StorageVersion191ExternalAnalysisImportSessionIndexMigrator() {
			super("external-analysis-session", EStorageMigratorType.PROJECT, /* compressing */ true);
		}

		@Override
		protected boolean isHiddenKey(byte[] key) {
			// Commit, unscheduled-session and scattered-collection size keys are also hidden.
			// Their values are not parseable as commit descriptor entities in the way this
			// migration expects.
			return super.isHiddenKey(key) || isCommitDelegate(key) || isUnscheduledSessionDelegate(key)
					|| isSizeEntryInScatteredCollectionValueIndex(key);
		}

		/** @return true if the key implements the commit delegate scheme */
		private static boolean isCommitDelegate(byte[] key) {
			return ByteArrayUtils.isPrefix(COMMIT_PREFIX, key);
		}

		/** @return true if the key implements the unscheduled sessions delegate scheme */
		private static boolean isUnscheduledSessionDelegate(byte[] key) {
			return ByteArrayUtils.isPrefix(UNSCHEDULED_SESSIONS_PREFIX, key);
		}

		/** @return true if the key is a size entry in a Scattered Collection Index */
		private static boolean isSizeEntryInScatteredCollectionValueIndex(byte[] key) {
			// Both checks must hold: a key starting with "v" without the size infix is still
			// migrated.
			return ByteArrayUtils.isPrefix(VALUE_INDEX_PREFIX, key) && ByteArrayUtils.contains(SIZE_STORE_INFIX, key);
		}
	}

	@ThreadSafe
	public static class StorageVersion191FindingBlacklistStagingIndexMigrator extends BranchedStoreMigration {
		public StorageVersion191FindingBlacklistStagingIndexMigrator() {
			super("finding-blacklist-staging", /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191GitHubCheckRunIndexMigrator extends UnbranchedStoreMigration {
		public StorageVersion191GitHubCheckRunIndexMigrator() {
			super("github-check-runs", EStorageMigratorType.PROJECT, /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191ElementReviewUploadIndexMigrator extends BranchedStoreMigration {
		public StorageVersion191ElementReviewUploadIndexMigrator() {
			super("element-review-uploads", /* compressing */ true);
		}
	}

	@ThreadSafe
	public static class StorageVersion191VotingRecordIndexMigrator extends UnbranchedStoreMigration {
		public StorageVersion191VotingRecordIndexMigrator() {
			super("voting-records", EStorageMigratorType.PROJECT, /* compressing */ true);
		}
	}
}
