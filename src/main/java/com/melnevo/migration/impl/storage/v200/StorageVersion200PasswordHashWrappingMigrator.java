package com.melnevo.migration.impl.storage.v200;

import com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter;
import com.melnevo.core.authenticate.melnevo.hashing.WrappedHashStrategy;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Wraps the legacy password hashes of users with a {@link com.melnevo.core.authenticate.melnevo.hashing.WrappedHashStrategy},
 * preserving the original hash format across future default strategy changes.
 * <p>
 * Users with already Argon2-based hashes, and users with other authenticators are left untouched.
 */
@ThreadSafe
public class StorageVersion200PasswordHashWrappingMigrator extends SerializedValueMigratorBase {

  private static final String USER_CLASS = "com.melnevo.core.user.User";
  private static final String AUTHENTICATOR_FIELD = "authenticator";
  private static final String HASHED_STORED_PREFIX = "HashedStored:";
  /**
   * The users store is partitioned, and only keys under the "users" partition hold User entities.
   */
  private static final byte[] USERS_PARTITION_PREFIX = DelegatingPartitionStore.buildStoragePathPrefix("users");

  public StorageVersion200PasswordHashWrappingMigrator() {
    // Passes true to the base constructor, unlike the access key migrator.
    super(true);
  }

  @Override
  protected void migrate(SerializedEntityPool entityPool)
      throws StorageException,
      IOException,
      MigrationException {
    SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
    // Only the authenticator field is changed; it holds the password hash when the user
    // authenticates with a stored hash.
    fieldMigrator.updateStringFieldValue(
        USER_CLASS,
        AUTHENTICATOR_FIELD,
        StorageVersion200PasswordHashWrappingMigrator::migrateAuthenticator
    );
  }

  /**
   * Wraps the raw hash if stored with the legacy {@code HashedStored:} prefix.
   * All other authenticators and already Argon2-based hashes are left untouched.
   */
  @VisibleForTesting
  static String migrateAuthenticator(@Nullable String authenticator) {
    // Null authenticators and users with other authenticators are returned as they are.
    if (authenticator == null || !authenticator.startsWith(HASHED_STORED_PREFIX)) {
      return authenticator;
    }

    // Strips the prefix, so the wrapping sees only the raw hash.
    String hashPart = authenticator.substring(HASHED_STORED_PREFIX.length());

    if (isAlreadyArgon2(hashPart)) {
      // Skipping Argon2-based hashes means a repeated run leaves them as they are.
      return authenticator;
    }

    String wrappedHash = WrappedHashStrategy.wrapExistingHash(hashPart);
    // The stored value keeps its "HashedStored:" prefix, with the wrapped hash after it.
    return HASHED_STORED_PREFIX + wrappedHash;
  }

  private static boolean isAlreadyArgon2(String hashPart) {
    return PasswordHashRouter.isAlreadyArgon2Based(hashPart);
  }

  @Override
  public String getStoreName() {
    /** see {@link EStore} */
    return "users";
  }

  @Override
  public EStorageSystemVersion getVersion() {
    return EStorageSystemVersion.STORAGE_SYSTEM_V200;
  }

  @Override
  public EStorageMigratorType getType() {
    return EStorageMigratorType.GLOBAL;
  }

  /** Only keys within the users partition are migrated. */
  @Override
  protected boolean isHiddenKey(byte[] key) {
    // Keys outside the users partition are hidden, so the serialized value migration never touches
    // them.
    return !ByteArrayUtils.isPrefix(USERS_PARTITION_PREFIX, key);
  }
}
