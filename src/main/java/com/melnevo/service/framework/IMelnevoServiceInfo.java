package com.melnevo.service.framework;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.permissions.ServicePermissions;

import java.net.URI;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Information and storage access available to a service call.
 */
public interface IMelnevoServiceInfo extends IStorageInfo, IStorageQueryContext, ISolmeRioServiceInfo {

	/** @return the global {@link GlobalStorageSystem} */
	@Override
	GlobalStorageSystem getGlobalStorageSystem();

	/** @return the internal id */
	@Override
	InternalProjectId getInternalId();

	/**
	 * @return the primary public id of the {@link IStorageInfo#getInternalId()
	 *         internal id}. May be null.
	 */
	PublicProjectId getPrimaryPublicId();

	/** Returns the {@link ServicePermissions} */
	ServicePermissions getPermissions();

	/** Returns the {@link CommitResolvingStorageSystem} for the current user */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/**
	 * Returns the {@link CommitResolvingStorageSystem} for the given resource.
	 *
	 * @param resource The resource to get the storage system for
	 */
	CommitResolvingStorageSystem getProjectStorageSystem(@NonNull IProjectId resource) throws StorageException;

	/**
	 * Returns the {@link CommitResolvingStorageSystem} for the given project.
	 *
	 * @param resolvedProject The project to get the storage system for
	 */
	CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo resolvedProject)
			throws StorageException;

	/** Returns the current {@link ServerConfiguration} */
	ServerConfiguration getServerConfiguration();

	/**
	 * Returns the {@link IMessageBroker} to be used to listen to project changes.
	 */
	IMessageBroker getMessageBroker();

	/** Returns the {@link ILockProvider} */
	ILockProvider getLockProvider();

	/** returns the request base URI */
	URI getRequestBaseUri();

	/**
	 * Returns true if user names and IP addresses of service calls should be
	 * logged.
	 */
	boolean isServiceLogIncludeUsers();

	/** Returns the {@link AuthenticationRequestHandler} instance */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/** Returns the {@link StorageCacheConfiguration} */
	StorageCacheConfiguration getStorageCacheConfiguration();
}
