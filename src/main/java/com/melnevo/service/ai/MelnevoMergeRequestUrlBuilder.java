package com.melnevo.service.ai;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Builds Melnevo URLs for projects and merge requests from the index layer.
 */
@NullMarked
public class MelnevoMergeRequestUrlBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Static helper class that must never be instantiated.
	 */
	private MelnevoMergeRequestUrlBuilder() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * @return the Melnevo AI review URL of the given merge request in the given project, or {@code null} if the
	 * global storage, the project or its base URL cannot be resolved.
	 */
	public static @Nullable String tryBuildAiReviewUrl(IndexLayer indexLayer,
															 IProjectId projectId, MergeRequestIdentifier mergeRequestId) {
		// Storage errors are logged at debug level and turned into null, so callers only have to
		// handle a missing URL.
		try {
			return tryBuildAiReviewUrl(indexLayer, indexLayer.openGlobalStorageSystem(), projectId, mergeRequestId);
		} catch (StorageException e) {
			LOGGER.debug("Couldn't open the global storage to build the Melnevo MR URL for project {} (MR {}): {}",
					projectId, mergeRequestId, e.getMessage());
			return null;
		}
	}

	/**
	 * @return the Melnevo AI review URL of the given merge request in the given project, or {@code null} if the
	 * project or its base URL cannot be resolved.
	 */
	public static @Nullable String tryBuildAiReviewUrl(IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem,
															 IProjectId projectId, MergeRequestIdentifier mergeRequestId) {
		MelnevoProjectLinkProvider linkProvider = tryCreateProjectLinkProvider(indexLayer, globalStorageSystem,
				projectId);
		// Null means the base URL or the project could not be resolved; no link is built in that
		// case.
		if (linkProvider == null) {
			return null;
		}
		return linkProvider.createMergeRequestAiReviewLink(mergeRequestId);
	}

	/**
	 * @return a {@link MelnevoProjectLinkProvider} for the given project, or {@code null} if the project or its base
	 * URL cannot be resolved.
	 */
	public static @Nullable MelnevoProjectLinkProvider tryCreateProjectLinkProvider(
			IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem, IProjectId projectId) {
		try {
			String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
			// Without a configured base URL no absolute link can be formed, so null is returned
			// before the project is looked up.
			if (baseUrl == null) {
				return null;
			}
			ProjectInfo projectInfo = indexLayer.openGlobalIndex(ProjectIndex.class).resolveProject(projectId);
			// Links use the project's primary public id, not the id the caller passed in.
			return new MelnevoProjectLinkProvider(baseUrl, projectInfo.getPrimaryPublicId());
		} catch (StorageException | NoSuchElementException e) {
			LOGGER.debug("Couldn't build Melnevo links for project {}: {}", projectId, e.getMessage());
			return null;
		}
	}
}
