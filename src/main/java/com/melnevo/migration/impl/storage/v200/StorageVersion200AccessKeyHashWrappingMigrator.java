package com.melnevo.migration.impl.storage.v200;

import com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter;
import com.melnevo.core.authenticate.melnevo.hashing.WrappedHashStrategy;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Migrates raw access key hashes stored with the legacy {@code HashedStored:} prefix to the new
 * {@link WrappedHashStrategy}-wrapping, analogous to
 * {@link com.melnevo.migration.impl.storage.v200.StorageVersion200PasswordHashWrappingMigrator} for
 * user password hashes.
 * <p>
 * Access keys whose hash is already detected as Argon2-based by
 * {@link com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter#isAlreadyArgon2Based} are left
 * untouched. If a new hash strategy is introduced that is not detected there, both Password
 * Migrators (user + access key) must be updated.
 */
@ThreadSafe
public class StorageVersion200AccessKeyHashWrappingMigrator extends SerializedValueMigratorBase {

  private static final String ACCESS_KEY_CLASS = "com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey";
  private static final String HASH_FIELD = "hash";
  private static final String HASHED_STORED_PREFIX = "HashedStored:";

  public StorageVersion200AccessKeyHashWrappingMigrator() {
    // Passes false here, unlike the user password migrator, which passes true.
    super(false);
  }

  @Override
  protected void migrate(SerializedEntityPool entityPool)
      throws StorageException,
      IOException,
      MigrationException {
    SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
    fieldMigrator.updateStringFieldValue(
        ACCESS_KEY_CLASS,
        HASH_FIELD,
        StorageVersion200AccessKeyHashWrappingMigrator::migrateHash
    );
  }

  /**
   * Wraps the raw hash if stored with the legacy prefix.
   * All other formats and already Argon2-based hashes are left untouched.
   */
  @VisibleForTesting
  static @Nullable String migrateHash(@Nullable String hash) {
    // A null hash or one in any other format is returned as it is.
    if (hash == null || !hash.startsWith(HASHED_STORED_PREFIX)) {
      return hash;
    }

    // For example, "HashedStored:abc" gives the hash part "abc".
    String hashPart = hash.substring(HASHED_STORED_PREFIX.length());

    // Already Argon2-based hashes keep their current form, so running the migration twice does not
    // wrap a hash twice.
    if (isAlreadyArgon2(hashPart)) {
      return hash;
    }

    String wrappedHash = WrappedHashStrategy.wrapExistingHash(hashPart);
    // The prefix is added back, so stored values keep the "HashedStored:" form.
    return HASHED_STORED_PREFIX + wrappedHash;
  }

  private static boolean isAlreadyArgon2(String hashPart) {
    // The same check is used by the user password migrator; a new hash strategy that this check
    // does not detect needs both migrators to be updated.
    return PasswordHashRouter.isAlreadyArgon2Based(hashPart);
  }

  @Override
  public String getStoreName() {
    /** see {@link EStore} */
    return "access-keys-encrypted";
  }

  @Override
  public EStorageSystemVersion getVersion() {
    return EStorageSystemVersion.STORAGE_SYSTEM_V200;
  }

  @Override
  public EStorageMigratorType getType() {
    return EStorageMigratorType.GLOBAL;
  }
}
