package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.IMelnevoServiceInfo;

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
 * Class that gathers information about the current HTTP request context. This can then be used in the implementation of
 * the RESTful methods.
 */
class MelnevoServiceInfo implements IMelnevoServiceInfo {

	private final PublicProjectId publicId;
	private final StorageCacheConfiguration storageCacheConfiguration;
	/**
	 * The permissions that this service info contains, depending on the user and project it was created with.
	 */
	private final ServicePermissions permissions;
	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * The ID of the project referred to by the {@link MelnevoServiceInfo#publicId}. This may be
	 * <code>null</code> if {@link MelnevoServiceInfo#publicId} is <code>null</code> as well.
	 */
	private final InternalProjectId internalId;
	/**
	 * The user performing the request.
	 */
	private final User user;

	/**
	 * Storage system for the default path if present.
	 */
	private final CommitResolvingStorageSystem projectStorageSystem;
	private final IndexLayer indexLayer;

	private final ServerConfiguration serverConfiguration;
	/**
	 * Taken from the index layer given to the constructor, so it is the broker of the
	 * profiler-decorated layer, not a separate argument.
	 */
	private final IMessageBroker messageBroker;
	private final ILockProvider lockProvider;
	private final boolean serviceLogIncludeUsers;
	private final AuthenticationRequestHandler authenticationRequestHandler;
	/**
	 * Base URI of the current request as handed in by the caller.
	 */
	private final URI baseUri;

	/**
	 * Initializes the ServiceInfo.
	 */
	public MelnevoServiceInfo(ServicePermissions permissions,
								IndexLayer indexLayer,
								InternalProjectId internalId, PublicProjectId publicId, User user,
								ServerConfiguration serverConfiguration, ILockProvider lockProvider,
								StorageCacheConfiguration storageCacheConfiguration,
								boolean noProjectStorageSystem, boolean serviceLogIncludeUsers,
								AuthenticationRequestHandler authenticationRequestHandler, URI baseUri)
			throws StorageException {
		this.permissions = permissions;
		this.storageCacheConfiguration = storageCacheConfiguration;
		this.indexLayer = indexLayer;
		// Opened on the decorated layer passed in, so global index access from a service goes
		// through the request's decorators.
		globalStorageSystem = indexLayer.openGlobalStorageSystem();

		this.internalId = internalId;
		this.publicId = publicId;
		this.user = user;
		this.authenticationRequestHandler = authenticationRequestHandler;
		this.baseUri = baseUri;

		// the default project storage system is only opened for regular projects and when not disabled
		if (internalId != null && !SchedulingConstants.isMaintenance(internalId) &&
				!noProjectStorageSystem) {
			// Opened eagerly per request with the request's cache configuration;
			// getProjectStorageSystem() then returns this instance, while the overloads open a new
			// one on every call.
			projectStorageSystem = indexLayer.openProjectStorageSystem(internalId, storageCacheConfiguration);
		} else {
			projectStorageSystem = null;
		}

		this.serverConfiguration = serverConfiguration;
		this.lockProvider = lockProvider;
		this.messageBroker = indexLayer.getMessageBroker();
		this.serviceLogIncludeUsers = serviceLogIncludeUsers;
	}

	@Override
	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	public InternalProjectId getInternalId() {
		return internalId;
	}

	public PublicProjectId getPrimaryPublicId() {
		return publicId;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/**
	 * Opens a storage system for any project, not only the one of this request, with this
	 * request's cache configuration; nothing here caches or closes the result.
	 */
	public CommitResolvingStorageSystem getProjectStorageSystem(@NonNull IProjectId projectId) throws StorageException {
		// TODO shall we cache this in this one service info? And who closes the CRSS?
		return indexLayer.openProjectStorageSystem(projectId, storageCacheConfiguration);
	}

	/**
	 * Same as the ID overload, going through the project's internal ID.
	 */
	public CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		return indexLayer.openProjectStorageSystem(project.getInternalId(), storageCacheConfiguration);
	}

	public StorageCacheConfiguration getStorageCacheConfiguration() {
		return storageCacheConfiguration;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	public URI getRequestBaseUri() {
		return baseUri;
	}

	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}
}
