package com.melnevo.service.framework;

import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.authenticate.SsoRedirectionHandler;
import com.melnevo.core.config.ServerConfiguration;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.user.User;

import java.net.URI;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Context of a service. Holds all information that needs to be shared across
 * component boundaries (e.g. Service periodic updater)
 */
public interface IStaticServiceContext {

	/**
	 * Returns a new {@link IMelnevoServiceInfo} instance for the given
	 * projectId.
	 */
	IMelnevoServiceInfo constructServiceInfo(IProjectId resource, User user,
			IServiceProfiler serviceProfiler, StorageCacheConfiguration storageCacheConfiguration,
			boolean serviceLogIncludeUsers, URI requestBaseUri) throws StorageException;

	/** get {@link AuthenticationRequestHandler instance} */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/** Get the single page redirection {@link SsoRedirectionHandler } */
	SsoRedirectionHandler getSsoRedirectionHandler();

	/** Return the {@link ServerConfiguration}. */
	ServerConfiguration getServerConfiguration();

	/** The index layer */
	IndexLayer getIndexLayer();

	/** Returns the currently opened {@link MetaIndex}. */
	MetaIndex getMetaIndex();

	/** The project index */
	ProjectIndex getProjectIndex();

	/** The statistics recorder */
	IServiceStatisticsRecorder getServiceStatisticsRecorder();
}
