/*
 * Declares the one abstract entry point through which a server-bound authentication-tool strategy
 * answers a web service request. Subclasses receive the query, the option, group, user and
 * progress indices, the permissions and a message broker, and may return any result object or
 * throw a tool, service or storage exception.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

/**
 * Base class for web services provided by an {@link IAuthenticationToolProvider}.
 */
public abstract class AuthenticationToolServiceStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Constructor
	 */
    public AuthenticationToolServiceStrategyBase(NamedServer<ServerDescription> server) {
        // Passes the server up unchanged; the subclasses shown read it back through getServer().
        super(server);
    }

	/**
	 * Invokes the specific service.
	 *
	 */
	public abstract Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, AnalysisProgressIndexBase progressIndex, ServicePermissions permissions,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException;

}
