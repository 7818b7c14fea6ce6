package com.melnevo.index.ai.merge_request;

import org.solmerio.engine.index.IndexLayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Adds the {@link AiMergeRequestReviewIndex} to the schema of any project that has a merge-requests index but not
 * yet a merge-request-review index.
 */
public final class AiMergeRequestReviewIndexSchemaPatcher {

	private static final Logger LOGGER = LogManager.getLogger();

	private AiMergeRequestReviewIndexSchemaPatcher() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Iterates over all projects and adds the AI merge-request review index to their schemas if missing, logging the
	 * number of repairs at the end.
	 */
	public static void patchExistingProjects(IndexLayer indexLayer) throws StorageException {
		int patchedCount = 0;

		// Each project is patched independently, so one failing project does not prevent the
		// others from being repaired.
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			try {
				if (patchProject(indexLayer, project)) {
					patchedCount++;
				}
			} catch (Exception e) {
				LOGGER.error("Failed to patch AI merge request review index schema for project {}",
						project.getPrimaryPublicId(), e);
			}
		}

		if (patchedCount > 0) {
			LOGGER.info("Added {} to schema of {} project(s)", AiMergeRequestReviewIndex.NAME, patchedCount);
		}
	}

	/**
	 * Patches a single project's schema if it contains a merge-requests index but not the AI review index.
	 *
	 * @return {@code true} if the schema was repaired, {@code false} if no repair was necessary
	 * @throws StorageException if the storage system could not be opened or the schema could not be saved
	 */
	private static boolean patchProject(IndexLayer indexLayer, ProjectInfo project) throws StorageException {
		// The non-commit-resolving storage system is used since only the schema is read here.
		ProjectStorageSystem storageSystem = indexLayer.openNonCommitResolvingProjectStorageSystem(
				project.getInternalId());
		IndexSchema schema = storageSystem.getSchema();

		// Projects without a merge-requests index never get the review index, because reviews
		// belong to merge requests.
		if (schema.getEntry("merge-requests") == null) {
			return false;
		}

		// Makes the patch idempotent: running it again on an already patched project changes
		// nothing and is not counted.
		if (schema.getEntry(AiMergeRequestReviewIndex.NAME) != null) {
			return false;
		}

		// The existing schema is copied through its builder, so all other entries are kept and
		// only the review index entry is added.
		IndexSchema patchedSchema = schema.toBuilder().updateProjectEntry(AiMergeRequestReviewIndex.class).build();
		indexLayer.saveProjectIndexSchema(project.getInternalId(), patchedSchema);

		LOGGER.debug("Added {} to schema of project {}", AiMergeRequestReviewIndex.NAME,
				project.getPrimaryPublicId());
		return true;
	}
}
