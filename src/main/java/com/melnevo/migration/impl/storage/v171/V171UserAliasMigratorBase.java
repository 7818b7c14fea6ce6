/*
 * Converts the aliases field of each serialized User in a store from a list to an
 * insertion-ordered set. migrate first rewrites unmodifiable collection wrappers across the whole
 * pool. Then, for each user, it round-trips the aliases list through StorageUtils, builds a
 * LinkedHashSet and serializes that set into a temporary pool. It copies the set into the store's
 * pool and points the field at the copy's handle. Four nested subclasses fix the store name, and
 * only the users-store variant narrows which keys are visited.
 */
package com.melnevo.migration.impl.storage.v171;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.migration.impl.storage.v174.V174UnmodifiableCollectionsMigratorBase;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates user aliases from a list -> set.
 */
@ThreadSafe
public abstract class V171UserAliasMigratorBase extends SerializedValueMigratorBase {

	private static final EStorageSystemVersion VERSION = EStorageSystemVersion.STORAGE_SYSTEM_V171;
	private static final String ALIASES_FIELD_NAME = "aliases";

	/**
	 * Both values are fixed per subclass and returned unchanged by getStoreName and getType.
	 */
	private final String storeName;
	private final EStorageMigratorType storeType;

	/**
	 * Constructor.
	 *
	 * @param storeName
	 *                      See {@link #getStoreName()}.
	 * @param storeType
	 *                      See {@link #getType()}.
	 */
	protected V171UserAliasMigratorBase(String storeName, EStorageMigratorType storeType, boolean compressed) {
		super(compressed);
		this.storeName = storeName;
		this.storeType = storeType;
	}

	@Override
	protected final void migrate(SerializedEntityPool entityPool) throws StorageException, IOException,
			MigrationException {
		SerializedClass userClass = entityPool.findClass("com.melnevo.core.user.User");
		if (userClass == null) {
			// no class info -> no instances
			return;
		}

		// Users are collected before the wrapper migration, but their aliases handles are read
		// only inside the loop, after it has run.
		List<SerializedObject> userEntities = entityPool.getEntities(userClass);

		/*
		 * The user aliases are serialized as a list wrapped by immutable collections list. Migrate the
		 * immutable collections list to regular java lists first - this simplifies the migration of the user
		 * aliases.
		 */
		V174UnmodifiableCollectionsMigratorBase.doMigrate(entityPool);

		for (SerializedObject userEntity : userEntities) {
			// The aliases field holds a handle into the pool; the cast needs that value to be an
			// Integer.
			int aliasesHandle = (int) userEntity.getFieldValue(ALIASES_FIELD_NAME);

			// Resolves the handle to the list object serialized for this user.
			SerializedObject serializedAliasesList = entityPool.getEntity(aliasesHandle, SerializedObject.class);

			// deserialize the "then-not-modifiable list of aliases"
			@SuppressWarnings("unchecked")
			List<String> deserializeAliasesList = (List<String>) StorageUtils
					.deserialize(SerializedEntitySerializer.serializeToBytes(List.of(serializedAliasesList)));

			// Duplicates collapse and first-seen order is kept: aliases [a, b, a] become {a, b}.
			LinkedHashSet<String> deserializedAliasesSet = new LinkedHashSet<>(deserializeAliasesList);

			// Serializing the set into a fresh pool yields its own entity graph, separate from the
			// store's pool.
			SerializedEntityPool temporaryPool = SerializedEntityParser
					.parse(StorageUtils.serialize(deserializedAliasesSet));
			// getOnlyElement throws unless the temporary pool has exactly one root, which is the
			// set itself.
			SerializedEntityBase serilizedAliasesSet = Iterables.getOnlyElement(temporaryPool.getRootEntities());
			// copy carries the set and the entities it references into entityPool and returns the
			// copy, whose handle belongs to that pool.
			serilizedAliasesSet = SerializationMigrationUtils.copy(temporaryPool, serilizedAliasesSet, entityPool);

			// The user now references the copied set; the old list entity is not removed here.
			userEntity.setFieldValue(ALIASES_FIELD_NAME, serilizedAliasesSet.getHandle());
		}
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public EStorageMigratorType getType() {
		return storeType;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return VERSION;
	}

	/**
	 * Migrator for user aliases stored in the users store.
	 */
	@ThreadSafe
	public static final class StorageVersion171UserIndexMigrator extends V171UserAliasMigratorBase {
		private static final byte[] USER_KEY_PREFIX = StringUtils.stringToBytes("users$%$");

		public StorageVersion171UserIndexMigrator() {
			super("users", EStorageMigratorType.GLOBAL, true);
		}

		@Override
		protected boolean isHiddenKey(byte[] key) {
			// Keys the base already hides stay hidden. In addition, any key that does not start
			// with USER_KEY_PREFIX is left out, so only user entries of the users store are
			// migrated.
			return super.isHiddenKey(key) || !isUserKey(key);
		}

		private static boolean isUserKey(byte[] key) {
			return ByteArrayUtils.isPrefix(USER_KEY_PREFIX, key);
		}
	}

	/**
	 * Migrator for user aliases stored in the slide rendering data.
	 */
	@ThreadSafe
	public static final class StorageVersion171SlideRenderDataIndexMigrator extends V171UserAliasMigratorBase {
		public StorageVersion171SlideRenderDataIndexMigrator() {
			super("slide-render-data", EStorageMigratorType.GLOBAL, true);
		}
	}

	/**
	 * Migrator for user aliases stored in the project notification rules.
	 */
	@ThreadSafe
	public static final class StorageVersion171ProjectNotificationRuleIndexMigrator
			extends V171UserAliasMigratorBase {
		public StorageVersion171ProjectNotificationRuleIndexMigrator() {
			super("project-notification-rules", EStorageMigratorType.GLOBAL, true);
		}
	}

	/**
	 * Migrator for user aliases stored in the metric notification rules.
	 */
	@ThreadSafe
	public static final class StorageVersion171MetricNotificationRuleIndexMigrator
			extends V171UserAliasMigratorBase {
		public StorageVersion171MetricNotificationRuleIndexMigrator() {
			super("metric-notification-rules", EStorageMigratorType.GLOBAL, true);
		}
	}
}
