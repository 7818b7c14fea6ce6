package com.melnevo.core.authenticate.base;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

/**
 * Base for import strategies
 */
public abstract class ImportStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/**
	 * Constructor.
	 */
    public ImportStrategyBase(NamedServer<ServerDescription> server) {
        super(server);
    }


	/** {@inheritDoc} */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
			AnalysisProgressIndexBase progressIndex, ServicePermissions permissions, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException {

        // The user or group name is required; a missing parameter is rejected before any import
        // runs.
        return performImport(query, groupIndex, userIndex, optionIndex, permissions, getUserOrGroupNameParameter(query),
                messageBroker);
	}

    protected abstract Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
            ServerOptionIndex optionIndex, ServicePermissions permissions, String userOrGroupName,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException,
            StorageException;

	/**
	 * Returns the value of the url parameter named {@link #getUserOrGroup()}, throwing an exception if it is not
	 * present.
	 *
	 */
	protected String getUserOrGroupNameParameter(HttpQuery query) throws BadRequestException {
		// The parameter name matches the string from getUserOrGroup, "user" or "group".
		query.requireParameter(getUserOrGroup());
		return query.getStringParameter(getUserOrGroup());
	}

	/**
	 * @return 'user' or 'group' depending on whether this strategy is concerned with importing single users or entire
	 *         groups.
	 */
	protected abstract String getUserOrGroup();
}
