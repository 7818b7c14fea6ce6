/*
 * Hooks external storage into project configuration. At registration it adds a fixed account for
 * the overwrite URI when overwrite is on, then registers one configurator instance. Each configure
 * call resolves the project's storage backend through ExternalStorageLookup and the global backend
 * index. It then hands the project to the file-system or S3 configurator that matches the backend
 * type, or does nothing when no backend applies.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountProviderRegistry;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageConfigurator;
import com.melnevo.index.repository.artifact_store.external_storage.s3.S3ExternalStorageConfigurator;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Delegates to the configuration class matching the external storage provider of the currently
 * configured {@link IExternalStorageConfiguration} - or to no configuration class if external
 * storage is disabled for the current project.
 */
public class ExternalStorageConfigurators implements ProjectConfigurationHooks.IProjectConfigurator {

	private final ExternalStorageLookup externalStorageLookup;

	private ExternalStorageConfigurators(ExternalStorageLookup externalStorageLookup) {
		this.externalStorageLookup = externalStorageLookup;
	}

	public static void registerProjectConfigurators(
			ProjectConfigurationHooks projectConfigurationHooks,
			ExternalStorageLookup externalStorageLookup,
			ExternalAccountProviderRegistry credentialsProviderRegistry

	) {
		// With the default lookup, overwrite counts as enabled exactly when a URI is present, so
		// the IllegalStateException in getOverwriteAccount is reached only through a lookup whose
		// flag and URI disagree.
		if (externalStorageLookup.isOverwriteEnabled()) {
			credentialsProviderRegistry.registerProvider(IExternalAccountProvider.provideExactly(getOverwriteAccount(externalStorageLookup)));
		}
		projectConfigurationHooks.registerConfigurator(new ExternalStorageConfigurators(externalStorageLookup));
	}

	private static ExternalAccount getOverwriteAccount(ExternalStorageLookup externalStorageLookup) {
		String overwriteUri = externalStorageLookup.getOverwriteUri()
				.orElseThrow(() -> new IllegalStateException("Attempted to load credentials for overwrite even though no overwrite URI was provided"));
		// The account name is the same marker string that ExternalStorageLookup gives the
		// overwrite S3 configuration.
		return new ExternalAccount("##external-storage-overwrite##", overwriteUri);
	}

	@Override
	public void configure(
			ProjectCreationProxy proxy,
			ConfigurationInitializationContext context,
			boolean validateProject
	) throws ProjectConfigurationException {
		// When overwrite is enabled, this is the overwrite S3 configuration whatever backend the
		// project itself names.
		Optional<IExternalStorageConfiguration> externalStorageBackend = readExternalStorageBackend(proxy, context, externalStorageLookup);
		if (externalStorageBackend.isEmpty()) {
			// External storage is disabled for the current project.
			return;
		}

		// Delegate to the configuration class that matches the external storage provider
		// used in the currently configured external storage backend.
		switch (externalStorageBackend.get()) {
			// The pattern switch has no default, which Java accepts only if these cases cover
			// every IExternalStorageConfiguration subtype, so a new storage type needs a new case
			// here.
			case FileSystemExternalStorageConfiguration fileSystemConfiguration ->
					new FileSystemExternalStorageConfigurator(fileSystemConfiguration)
							.configureOnProject(proxy, context, validateProject, fileSystemConfiguration);
			case S3ExternalStorageConfiguration s3Configuration -> new S3ExternalStorageConfigurator()
					.configureOnProject(proxy, context, validateProject, s3Configuration);
		}
	}

	private static Optional<IExternalStorageConfiguration> readExternalStorageBackend(
			ProjectCreationProxy proxy,
			ConfigurationInitializationContext context,
			ExternalStorageLookup externalStorageLookup
	) throws ProjectConfigurationException {
		try {
			return externalStorageLookup.getStorageBackend(
					proxy.getNewProjectConfiguration().getInternalId(),
					proxy.getNewProjectConfiguration().getExternalStorageBackend(),
					context.getGlobalStorageSystem().openGlobalIndex(ExternalStorageBackendIndex.class));
		} catch (StorageException e) {
			// A named backend that is missing from the index, or any failure reading the index,
			// surfaces as a ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

}
