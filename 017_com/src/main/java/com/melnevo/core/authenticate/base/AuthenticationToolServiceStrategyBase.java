package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Base class for web services provided by an {@link IAuthenticationToolProvider}.
 */
public abstract class AuthenticationToolServiceStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Constructor
	 */
    public AuthenticationToolServiceStrategyBase(NamedServer<ServerDescription> server) {
        // Subclasses implement process to serve one request against the authentication server
        // given here.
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
