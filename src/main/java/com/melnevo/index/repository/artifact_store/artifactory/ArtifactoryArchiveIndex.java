/*
 * Declares the compressed, non-rollback index that stores Artifactory archive content as String
 * values. The annotation's name is only a placeholder; createIndexName derives the real name from
 * a connection identifier. The base class handles the downloads, and this class only sets how many
 * retries they get.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.jspecify.annotations.NonNull;

@Index(
        name = ArtifactoryArchiveIndex.PLACEHOLDER,
        options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK },
        valueClasses = { String.class }
)
public class ArtifactoryArchiveIndex extends ArchiveIndexBase {

	// Read once when the class loads, defaulting to 3; a non-numeric property makes parseInt throw
	// during class initialization.
	private static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.artifactory.max-download-retry-count", "3"));

	public static final String PLACEHOLDER = "artifactory-archive-content-placeholder";

	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}

	/**
	 * Creates the index name for the given connection.
	 */
	public static @NonNull String createIndexName(String connectionIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectionIdentifier, PLACEHOLDER);
	}

}
