/*
 * Describes an external storage backed by a directory on the file system, identified by its name
 * and located by its path, both serialized as Jackson properties. Validation checks both fields
 * and parses the path. The client is built from the path, while the archive index and the change
 * synchronizer trigger use the fixed "external-analysis-data" name. Failures while building a
 * client are rethrown as the exception types the interface declares.
 */
package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemArchiveIndex;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageChangeSynchronizer;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageClient;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A {@link IExternalStorageConfiguration} for a file system directory.
 */
@IndexValueClass(containedInBackup = true)
public record FileSystemExternalStorageConfiguration(@JsonProperty String name,
													 @JsonProperty String path) implements IExternalStorageConfiguration {

	@Override
	public String id() {
		// The name doubles as the id, so two configurations with equal names have equal ids.
		return name();
	}

	@Override
	public void validate(IExternalAccountProvider externalAccountProvider) throws ConnectorValidationException {
		// Checks run in the order name, path, then path parsing, so only the first problem found
		// is reported.
		if (StringUtils.isEmpty(name())) {
			throw new ConnectorValidationException("Name must be non-empty.");
		}
		if (StringUtils.isEmpty(path())) {
			throw new ConnectorValidationException("Path must be non-empty.");
		}
		// The parsed result is discarded; the call serves only as a check of the path's format.
		FileSystemExternalStorageClient.parsePath(path());
	}

	@Override
	public void testConnection(IClientProvider clientProvider) throws ConnectorValidationException {
		try {
			clientProvider.createClient(this).testConnection("",
					"");
		} catch (ProjectConfigurationException | RepositoryException | StorageException e) {
			// All three client failures become a ConnectorValidationException that keeps the
			// original message and cause.
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	@Override
	public FileSystemExternalStorageClient createClient(IExternalAccountProvider externalAccountProvider,
														ServerOptionIndex serverOptionIndex) throws ProjectConfigurationException {
		try {
			// A directory needs neither the account provider nor the server options, so only the
			// path is used. A ConnectorValidationException from the constructor is wrapped to
			// match the declared exceptions.
			return new FileSystemExternalStorageClient(path());
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public TriggerId<? extends ChangeSynchronizerAnalysisStep> getChangeSynchronizerTriggerId() {
		return TriggerId.ofChangeSynchronizer(FileSystemExternalStorageChangeSynchronizer.class,
				"external-analysis-data");
	}

	@Override
	public String repositoryOrBucketName() {
		return "";
	}

	@Override
	public String uploadPathPrefix() {
		return "";
	}

	@Override
	public FileSystemArchiveIndex openArchiveIndex(ProjectStorageSystem projectStorage) throws StorageException {
		return FileSystemArchiveIndex.open(projectStorage, "external-analysis-data");
	}

	@Override
	public boolean handleChangedPath(
			SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex,
			String newPathToSynchronize) {
		// Every changed path is accepted and the supplier is never called, so no synchronizer
		// input index is opened.
		return true;
	}
}
