package org.solmerio.engine.service.core;

import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.service.framework.IStorageQueryContext;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Information and storage access available to a call of one of the older services ({@link ISolmeRioService}). The
 * service info of the current service framework, {@link com.melnevo.service.framework.IMelnevoServiceInfo}, extends
 * it.
 */
public interface ISolmeRioServiceInfo extends IStorageInfo, IStorageQueryContext {

	@Override
	GlobalStorageSystem getGlobalStorageSystem();

	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	@Override
	InternalProjectId getInternalId();

	/** Returns the permissions of the current user. */
	ServicePermissions getPermissions();

	/** Returns the current server configuration. */
	ServerConfiguration getServerConfiguration();

	/** Returns the handler for authenticating requests. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();
}
