/*
 * Offers group-name suggestions for the web UI. The inherited process does the permission check,
 * which here is only the default user-creation permission, checks the two server parameters and
 * serializes the result. This class only picks the provider's group auto-completion strategy. The
 * documented "input" parameter is not checked by the base class, which requires only server-name
 * and server-type.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * This service provides group auto-completion functionality.
 */
@ASolmeRioService(id = "group-auto-completion", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing group name auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The suggested group names.", description = "Returns a list of suggested group names for auto-completion.")
@ASolmeRioServiceParameterDocs({
		// The first two descriptions reuse the base class constants, so every service in this
		// package documents them the same way.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "input", description = "The current input that should be auto-completed.", required = true) })
public class GroupImportAutoCompletionService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// Unlike user auto-completion, this strategy also gets the external credentials index,
		// which is opened globally on each request.
		return toolProvider.createGroupAutoCompletionStrategy(optionIndex,
				openGlobalIndex(ExternalCredentialsIndex.class, null), serverName);
	}
}
