/*
 * Imports a tsreviewagent file: the bytes are deserialized into a review agent, with access to the
 * global storage system, and then stored as a new version in the global review agent index.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.ai.reviewagent.ReviewAgentUtils;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Loads review agent files.
 */
@FileLoader(extension = ReviewAgentLoader.EXTENSION)
public class ReviewAgentLoader extends BinaryConfigurationLoaderBase {

	public static final String EXTENSION = "tsreviewagent";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException {
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ReviewAgent reviewAgent = ReviewAgentUtils.deserializeReviewAgent(fileContent, globalStorageSystem);
		ReviewAgentVersionedIndex reviewAgentIndex = indexLayer.openGlobalIndex(ReviewAgentVersionedIndex.class);
		// Each import adds a new version rather than overwriting an existing one. It is recorded
		// under the fixed author "[System]" and the message "Review Agent imported".
		reviewAgentIndex.addNewReviewAgentVersion(reviewAgent, "[System]", "Review Agent imported");
	}
}
