package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.s3.S3UriParser;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Melnevo supports reading archives from external storage. Per analysis project, an
 * external source can be configured. In some cases, Melnevo should read from an external storage even though the
 * analysis project has none configured. This class centralizes decisions around using external storage and supporting
 * this kind of overwrite.
 */
public class ExternalStorageLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Supplier<Boolean> overwriteExternalStorage;
	private final Supplier<Optional<String>> overwriteUri;

	private ExternalStorageLookup() {
		// The property is read on each call rather than cached, so a change to it takes effect on
		// the next lookup.
		this.overwriteUri = MelnevoSystemProperties.OVERWRITE_EXTERNAL_STORAGE_URI::getValue;
		// In production, the overwrite counts as enabled exactly when a URI is set. The test
		// constructor can set the two independently.
		this.overwriteExternalStorage = () -> overwriteUri.get().isPresent();
	}

	@TestOnly
	public ExternalStorageLookup(boolean overwriteExternalStorage, @Nullable String overwriteUri) {
		this.overwriteExternalStorage = () -> overwriteExternalStorage;
		this.overwriteUri = () -> Optional.ofNullable(overwriteUri);
	}

	public static ExternalStorageLookup getInstance() {
		return Singleton.INSTANCE.instance;
	}

	/**
	 * Return the instance of {@link IExternalStorageConfiguration} for the given project, looked up via the given
	 * provider. Will return empty if the given project is not configured to use external storage.
	 *
	 * @throws StorageException if the given project does want external storage but none can be found via
	 *                          the given provider
	 */
	public Optional<IExternalStorageConfiguration> getStorageBackend(
			ProjectConfiguration project,
			IExternalStorageProvider externalStorageProvider
	)
			throws StorageException {
		return getStorageBackend(Objects.requireNonNull(project.getInternalId()), project.getExternalStorageBackend(), externalStorageProvider);
	}

	/**
	 * Return the instance of {@link IExternalStorageConfiguration} for the given project, looked up via the given
	 * provider. Will return empty if the given project is not configured to use external storage.
	 *
	 * @throws StorageException if the given external storage is not present in the given provider
	 */
	public Optional<IExternalStorageConfiguration> getStorageBackend(
			InternalProjectId projectId,
			@Nullable String externalStorageName,
			IExternalStorageProvider externalStorageProvider
	)
			throws StorageException {
		// When the overwrite is enabled it wins over the project's own storage name, even if that
		// name is empty.
		if (isOverwriteEnabled()) {
			return getOverwrittenExternalStorage(projectId);
		}

		// A null or empty storage name means no external storage. A non-empty name missing from
		// the provider is an error, not an empty result.
		if (StringUtils.isEmpty(externalStorageName)) {
			// The project is not configured to use external storage.
			return Optional.empty();
		}

		Optional<IExternalStorageConfiguration> externalStorageBackend = externalStorageProvider.getExternalStorageBackend(externalStorageName);
		if (externalStorageBackend.isEmpty()) {
			throw new StorageException("Selected external storage '%s' not found in index.".formatted(externalStorageName));
		}
		return externalStorageBackend;
	}

	/**
	 * Creates an instance of {@link IExternalStorageConfiguration} based on system properties. Will return empty if
	 * no overwrite URI is configured.
	 */
	private Optional<IExternalStorageConfiguration> getOverwrittenExternalStorage(InternalProjectId projectId) {
		Optional<String> overwriteUri = getOverwriteUri();
		// This case is reachable only through the test constructor, with the flag on and no URI.
		if (overwriteUri.isEmpty()) {
			LOGGER.debug("External storage overwrite is enabled, but no external storage URI is configured. External storage is disabled.");
			return Optional.empty();
		}

		// Only the bucket is taken from the URI, and the upload prefix is empty, so every path in
		// the bucket passes the prefix check. An unparseable URI throws from URI.create.
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(URI.create(overwriteUri.get()));
		S3ExternalStorageConfiguration externalStorage = new S3ExternalStorageConfiguration(
				"##external-storage-overwrite##",
				"##external-storage-overwrite##",
				parsedUri.bucket(),
				"",
				false
		);

		LOGGER.debug("Project '{}' is now using external storage '{}'.", projectId, overwriteUri.get());
		return Optional.of(externalStorage);
	}

	public boolean isOverwriteEnabled() {
		return overwriteExternalStorage.get();
	}

	public Optional<String> getOverwriteUri() {
		return overwriteUri.get();
	}

	/**
	 * An enum holder gives one lazily and thread-safely created instance.
	 */
	private enum Singleton {
		INSTANCE(new ExternalStorageLookup());

		private final ExternalStorageLookup instance;

		Singleton(ExternalStorageLookup instance) {
			this.instance = instance;
		}
	}

}
