/*
 * Syncs groups with a remote server through the provider's group synchronize strategy. The
 * annotations say that all groups are synced when no group is named, and only that group when one
 * is. They also say that members are updated and that groups deleted on the server are emptied but
 * kept, so that access rights survive. The base class handles checks, indexes and serialization;
 * this class chooses the strategy and requires the group-creation permission on top of user
 * creation.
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
 * This service implements the synchronization of the groups
 */
@ASolmeRioService(id = "synchronize-groups", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for synchronizing all groups in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of synchronized groups or "
		+ "String with the synchronized group name", description = "Synchronizes all groups with a remote server. "
				+ "Will also automatically update all users in the groups."
				+ "In case groups are deleted on the server, the process will remove all users "
				+ "(and additional remote server information) from them, "
				+ "but will not delete them, in order to preserve access rights."
				+ "Supports synchronization of a single group.")
@ASolmeRioServiceParameterDocs({
		// "group" carries no required flag and the base class never checks it, so leaving it out
		// is valid and leads to the all-groups case.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of that group that should be synchronized.") })
public class GroupSynchronizeService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// Like group import, this strategy gets the external credentials index in addition to the
		// option index and the server name.
		return toolProvider.createGroupSynchronizeStrategy(optionIndex, //
				openGlobalIndex(ExternalCredentialsIndex.class, null), //
				serverName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermissions() throws UnauthorizedException {
		// The base CREATE_USERS check still runs, because syncing can update users in the groups.
		super.checkPermissions();
		// A caller must also hold CREATE_GROUPS; this is checked after the user permission.
		getPermissions().checkGlobalPermissionWithLegacyException(EGlobalPermission.CREATE_GROUPS);
	}

}
