/*
 * Provides a compressed, no-rollback index holding String values, with one index per connection
 * whose name combines the connection identifier with a fixed placeholder. Callers get an instance
 * through open, which builds that name and has the project storage system open the index. The
 * retry limit reported to the base class comes from a system property that defaults to 3.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

@Index(name = S3ArchiveIndex.PLACEHOLDER, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = {
		String.class })
public class S3ArchiveIndex extends ArchiveIndexBase {

	public static final String PLACEHOLDER = "s3-archive-content-placeholder";

	// Read once when the class loads; a non-integer property value makes parseInt throw, so the
	// class fails to initialize.
	@VisibleForTesting
	static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.s3.max-download-retry-count", "3"));

	public S3ArchiveIndex(IStore store) {
		super(store);
	}

	public static @NonNull String createIndexName(String connectionIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectionIdentifier, PLACEHOLDER);
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}

	// Derives the per-connection name through createIndexName, so each connector identifier
	// addresses its own index.
	public static S3ArchiveIndex open(ProjectStorageSystem projectStorageSystem, String connectorIdentifier)
			throws StorageException {
		return projectStorageSystem
				.openProjectIndex(S3ArchiveIndex.class, createIndexName(connectorIdentifier), null);
	}
}
