package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that stores information about which projects should be migrated to external storage in the background on
 * this server.
 */
@Index(name = ExternalStorageMigrationsIndex.INDEX_NAME, valueClasses = {S3ExternalStorageConfiguration.class,
		FileSystemExternalStorageConfiguration.class})
public class ExternalStorageMigrationsIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String INDEX_NAME = "external-storage-migrations";

	private final ValueIndex<IExternalStorageConfiguration> delegate;

	// Values are kept by serialization, so only the two configuration classes listed in the
	// annotation can be stored.
	public ExternalStorageMigrationsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Enables data migration mode for the given {@link InternalProjectId} to {@code targetStorage}.
	 *
	 * @return Whether this was not already enabled for this configuration before.
	 * @throws BadRequestException if this was already enabled for another external storage factory.
	 * A project can only migrate to one target external storage.
	 */
	public boolean enableMigrationModeForProject(InternalProjectId internalProjectId,
			IExternalStorageConfiguration targetStorage) throws StorageException {
		// We make this method synchronized to avoid race conditions when multiple requests try to start the migration
		// concurrently.
		synchronized (ExternalStorageMigrationsIndex.class) {
			// Reading and writing happen under the same lock so two concurrent requests cannot
			// both see no target and both set one.
			Optional<IExternalStorageConfiguration> existingTarget = getMigrationTarget(internalProjectId);
			if (existingTarget.isPresent()) {
				// Relies on the configuration's equals; a configuration that compares unequal
				// counts as a different target and is rejected.
				if (existingTarget.get().equals(targetStorage)) {
					LOGGER.info("Migration is already enabled. Nothing to do.");
					return false;
				} else {
					throw new BadRequestException(
							"Migration is already enabled for external storage '%s'. A project can only migrate to one external storage at a time.".formatted(
									existingTarget.get()));
				}
			} else {
				// Keyed by the project id's string form; getMigratingProjectIds parses these keys
				// back.
				delegate.setValue(internalProjectId.toString(), targetStorage);
				return true;
			}
		}
	}

	/**
	 * Returns the target {@link IExternalStorageConfiguration} for the migration if this project is currently
	 * migrating.
	 */
	public Optional<IExternalStorageConfiguration> getMigrationTarget(InternalProjectId projectId)
			throws StorageException {
		// A missing key yields an empty Optional, meaning the project is not migrating.
		return Optional.ofNullable(delegate.getValue(projectId.toString()));
	}

	/**
	 * Returns all {@link InternalProjectId}s that are currently in migration configurations.
	 */
	public Set<InternalProjectId> getMigratingProjectIds() throws StorageException {
		return delegate.getAllKeys().stream()
				.map(InternalProjectId::new)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns whether the given project id is currently migrating.
	 */
	public boolean isMigrating(InternalProjectId projectId) throws StorageException {
		return getMigrationTarget(projectId).isPresent();
	}

	/**
	 * Stops the migration for this {@link InternalProjectId}.
	 */
	public void stopMigration(InternalProjectId projectId) throws StorageException {
		// Removing a key that is not present is how a second stop call behaves; nothing here
		// checks for it.
		delegate.removeValue(projectId.toString());
	}

}
