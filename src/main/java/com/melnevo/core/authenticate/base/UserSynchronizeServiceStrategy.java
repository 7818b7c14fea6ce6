/*
 * Adapts a user synchronization strategy to the service strategy interface. The server is taken
 * from the wrapped strategy, and process hands only the option index, user index and message
 * broker to its synchronizeUsers, ignoring the query, permissions and the other indexes. Tool
 * failures reach the caller only as AuthenticationToolServiceException, while StorageException
 * passes through unchanged.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;

/** Synchronizes all users of a server on request, returning the names of the synchronized users. */
public class UserSynchronizeServiceStrategy<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** The strategy that synchronizes the users. */
	private final UserSynchronizeStrategyBase<ServerDescription> synchronizeStrategy;

	/** Constructor. */
	public UserSynchronizeServiceStrategy(UserSynchronizeStrategyBase<ServerDescription> synchronizeStrategy) {
		// Reusing the wrapped strategy's server keeps both strategies bound to the same server.
		super(synchronizeStrategy.getServer());
		this.synchronizeStrategy = synchronizeStrategy;
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, AnalysisProgressIndexBase progressIndex, ServicePermissions permissions,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		try {
			return synchronizeStrategy.synchronizeUsers(optionIndex, userIndex, messageBroker);
		} catch (AuthenticationToolServiceException e) {
			// A service exception is already in the declared form, so it is rethrown without a
			// second wrapper; this catch must stay before the general one, because Java rejects a
			// catch of a subclass placed after its superclass.
			throw e;
		} catch (AuthenticationToolException e) {
			// Any other tool failure is wrapped, so callers never see a plain
			// AuthenticationToolException.
			throw new AuthenticationToolServiceException("Synchronizing users failed", e);
		}
	}
}
