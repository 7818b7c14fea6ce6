package com.melnevo.service.framework;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.user.User;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Interface providing access to the involved {@link IndexLayer} instance, the
 * current internal project id and the {@link User} that executed the service.
 */
public interface IStorageQueryContext {

	/** The index layer */
	IndexLayer getIndexLayer();

	/** Returns the project id */
	InternalProjectId getInternalId();

	/** Returns the current user */
	User getUser();

	/**
	 * @return Loads the global storage system
	 * @throws {@link
	 *         StorageException}
	 */
	default GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		// Opens a new global storage system on each call through the index layer; nothing is
		// cached here.
		return getIndexLayer().openGlobalStorageSystem();
	}

	/**
	 * Returns the current project storage system
	 */
	default CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		// Resolves the storage system for this context's internal project id, so the id must be
		// set before calling.
		return getIndexLayer().openProjectStorageSystem(getInternalId());
	}

	/**
	 * @param indexClass     Returns a project index for the given project
	 * @param historyAccess  The history access mode
	 * @param <T>            The index class
	 * @return An instance of the specified index class.
	 * @throws {@link
	 *         StorageException}
	 */
	default <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccess)
			throws StorageException {
		// Delegates to the index layer with this context's project id; the history access option
		// decides how historic data is read.
		return getIndexLayer().openProjectIndex(getInternalId(), indexClass, historyAccess);
	}

	/**
	 * @param indexLayer The index layer
	 * @param projectId  The project id
	 * @param user       The user
	 * @return An {@link IStorageQueryContext} instance
	 */
	static IStorageQueryContext create(IndexLayer indexLayer, InternalProjectId projectId, User user) {
		// The returned context only holds the three given references and returns them unchanged,
		// including null values; storage access opens fresh through the layer each time.
		return new IStorageQueryContext() {

			@Override
			public IndexLayer getIndexLayer() {
				return indexLayer;
			}

			@Override
			public InternalProjectId getInternalId() {
				return projectId;
			}

			@Override
			public User getUser() {
				return user;
			}
		};
	}
}
