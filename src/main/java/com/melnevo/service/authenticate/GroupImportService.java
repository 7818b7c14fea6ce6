/*
 * Imports one named group from a remote server through the provider's group import strategy. The
 * inherited process does all the checks, the index setup and the serialization, and the documented
 * return is the list of users imported with the group. The permission hook adds group creation on
 * top of the base user-creation check, so a caller needs both permissions.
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.EHttpMethod;

/**
 * This service implements the import of a group from a remote server
 */
@ASolmeRioService(id = "import-group", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for importing Melnevo groups from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of imported users from the imported group", description = "Imports one group from a remote server.")
@ASolmeRioServiceParameterDocs({
		// "group" is documented as required, but the base class checks only server-name and
		// server-type.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of the group that should be imported.", required = true) })
public class GroupImportService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// The strategy gets the globally opened external credentials index as well as the option
		// index and the server name.
		return toolProvider.createGroupImportStrategy(optionIndex, //
				openGlobalIndex(ExternalCredentialsIndex.class, null), //
				serverName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermissions() throws UnauthorizedException {
		// Keeps the base CREATE_USERS check, which is needed because importing a group also
		// creates its users; if this call were dropped, a caller with only CREATE_GROUPS would
		// pass.
		super.checkPermissions();
		// Runs after the user check, so a caller missing both permissions fails on the
		// user-creation permission first.
		getPermissions().checkGlobalPermissionWithLegacyException(EGlobalPermission.CREATE_GROUPS);
	}

}
