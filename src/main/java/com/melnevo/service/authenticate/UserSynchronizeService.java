/*
 * Syncs all users with a remote server through the provider's user synchronize strategy, with the
 * inherited process doing the permission, parameter and serialization steps. Only the default
 * user-creation permission is needed, and the documented result is the list of updated user names.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * This service implements the synchronization of the users
 */
@ASolmeRioService(id = "synchronize-users", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for synchronizing all users in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> names of updated users", description = "Synchronizes all users with a remote server.")
@ASolmeRioServiceParameterDocs({
		// Only the two server parameters are documented; no user parameter narrows the sync to one
		// user.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true) })
public class UserSynchronizeService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// Gets only the option index and the server name, with no external credentials index, like
		// the other user services.
		return toolProvider.createUserSynchronizeStrategy(optionIndex, serverName);
	}

}
