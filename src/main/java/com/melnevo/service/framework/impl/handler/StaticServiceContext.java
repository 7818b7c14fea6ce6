/*
 * Builds server-wide request plumbing once and then hands out a per-request service info. The
 * constructor opens the global indexes from the global storage system and builds the
 * authentication handler, the SSO redirection handler and the statistics recorder from them; these
 * objects are then shared by every request. For each request, constructServiceInfo computes the
 * user's permissions, resolves the requested project to its public and internal IDs, and wraps it
 * all, with a profiling-decorated index layer, in a new MelnevoServiceInfo.
 */
package com.melnevo.service.framework.impl.handler;

import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.SsoRedirectionHandler;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.authenticate.openid.IJwkSourceResolver;
import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.runtime.impl.worker.MultiThreadedReadsStorageSystemProviderDecorator;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.index.usage_data.UserAgentsIndex;
import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.IServiceStatisticsRecorder;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.NotFoundException;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation for static service info that can be reused between different services
 */
public class StaticServiceContext implements IStaticServiceContext {

	/**
	 * Holds the layer wrapped with the multi-threaded-reads decorator, not the layer passed to the
	 * constructor; every later decoration and storage-system opening starts from this wrapped
	 * layer.
	 */
	private final IndexLayer indexLayer;
	private final UserGroupIndex userGroupIndex;
	private final PermissionIndex permissionIndex;
	/**
	 * Shared by project resolution, permission checks and the statistics recorder.
	 */
	private final ProjectIndex projectIndex;
	private final MetaIndex metaIndex;
	private final ServerConfiguration serverConfiguration;
	private final AuthenticationRequestHandler authenticationRequestHandler;
	private final SsoRedirectionHandler ssoRedirectionHandler;
	private final ServiceStatisticsRecorder statisticsRecorder;
	private final ILockProvider lockProvider;

	/**
	 * Create new reusable ServiceInfo
	 *
	 * @param indexLayer          Index layer for accessing persistence services
	 * @param serverConfiguration Server configuration of this services which holds server settings like ports, origins
	 *                            and any other server property
	 */
	public StaticServiceContext(IndexLayer indexLayer, ServerConfiguration serverConfiguration,
								ILockProvider lockProvider) throws StorageException {
		// Only the field gets the decorated layer; the global storage system opened just below
		// still comes from the undecorated parameter.
		this.indexLayer = indexLayer.decorate(new MultiThreadedReadsStorageSystemProviderDecorator());

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class);

		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		ProjectUserActivityIndex projectActivityIndex = globalStorageSystem.openGlobalIndex(
				ProjectUserActivityIndex.class);
		projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);

		this.serverConfiguration = serverConfiguration;

		// CDI.current() needs an active CDI container when this constructor runs, or the lookup of
		// the JWK source resolver fails. The message broker is taken from the decorated layer.
		this.authenticationRequestHandler = new AuthenticationRequestHandler(globalStorageSystem,
				determinePort(serverConfiguration),
				serverConfiguration, this.indexLayer.getMessageBroker(),
				CDI.current().select(IJwkSourceResolver.class).get());
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		OAuthStateIndex oAuthStateIndex = globalStorageSystem.openGlobalIndex(OAuthStateIndex.class);
		this.ssoRedirectionHandler = new SsoRedirectionHandler(serverOptionIndex, oAuthStateIndex);

		ServiceLoadIndex loadIndex = globalStorageSystem.openGlobalIndex(ServiceLoadIndex.class);
		UserLastActivityIndex userLastActivityIndex = globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class);
		UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
		// The project activity index opened above is used only here and is not kept as a field.
		statisticsRecorder =
				new ServiceStatisticsRecorder(loadIndex, userLastActivityIndex, projectActivityIndex, projectIndex,
						userAgentsIndex);
		this.lockProvider = lockProvider;
	}

	/**
	 * Falls back to the HTTPS port when the HTTP port is configured as 0, so with HTTP 0 and HTTPS
	 * 8443 the handler is given 8443; any non-zero HTTP port wins even if HTTPS is also set.
	 */
	private static int determinePort(ServerConfiguration serverConfiguration) {
		int httpPort = serverConfiguration.getHttpPort();
		if (httpPort == 0) {
			return serverConfiguration.getHttpsPort();
		}
		return httpPort;
	}

	@Override
	public IMelnevoServiceInfo constructServiceInfo(IProjectId projectId, User user,
													  IServiceProfiler profilingSupport,
													  StorageCacheConfiguration cacheConfiguration,
													  boolean noProjectStorageSystem, URI baseUri)
			throws StorageException {
		// A new provider is built for every call, but its permission cache access comes from the
		// layer's shared global cache provider, so cached permissions outlive the single request.
		UserPermissionsProvider userPermissionsProvider =
				new UserPermissionsProvider(userGroupIndex, permissionIndex,
						indexLayer.getStorageCacheProvider().getCacheProvider("__global__")
								.getCacheAccess(PermissionCache.class)
				);
		// Permissions are built before the project is resolved, so a null projectId yields
		// permissions without a project and an unknown one is still passed here before the
		// not-found check below.
		ServicePermissions permissions = new ServicePermissions(userPermissionsProvider.getUserPermissions(user),
				projectId, projectIndex, permissionIndex);

		PublicProjectId publicProjectId = null;
		InternalProjectId internalProjectId = null;
		// With a null projectId both IDs stay null, and MelnevoServiceInfo then opens no default
		// project storage system.
		if (projectId != null) {
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
			if (projectInfo.isEmpty()) {
				// The JAX-RS NotFoundException is answered with HTTP 404, so an unknown project
				// aborts the request before any service info is created.
				throw new NotFoundException(String.format("Could not find a project with ID %s.", projectId));
			}
			publicProjectId = projectInfo.get().getPrimaryPublicId();
			internalProjectId = projectInfo.get().getInternalId();
		}

		// Profiling is layered per request on top of the already decorated shared layer, leaving
		// the field itself untouched. The service-log user flag is re-read from the configuration
		// on every call.
		return new MelnevoServiceInfo(permissions, indexLayer.decorate(profilingSupport),
				internalProjectId, publicProjectId, user, serverConfiguration,
				lockProvider, cacheConfiguration,
				noProjectStorageSystem, serverConfiguration.isServiceLogIncludeUsers(), authenticationRequestHandler,
				baseUri);
	}

	/**
	 * Returns the single handler built in the constructor; the same instance is also placed into
	 * every service info this context creates.
	 */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

	@Override
	public SsoRedirectionHandler getSsoRedirectionHandler() {
		return ssoRedirectionHandler;
	}

	/**
	 * One recorder serves all requests, writing load, user activity, project activity and user
	 * agent data into the global indexes.
	 */
	@Override
	public IServiceStatisticsRecorder getServiceStatisticsRecorder() {
		return statisticsRecorder;
	}

	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	@Override
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public MetaIndex getMetaIndex() {
		return metaIndex;
	}

	@Override
	public ProjectIndex getProjectIndex() {
		return projectIndex;
	}
}
