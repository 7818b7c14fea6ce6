/*
 * Runs one request against a remote authentication server and leaves the real work to a strategy
 * that each subclass chooses. process first runs the permission check and the required-parameter
 * checks, then turns the server type into an enum and finds the matching provider. It opens the
 * global option, group and user indexes and asks the subclass for a strategy. It then passes the
 * strategy those indexes, a maintenance progress index, the caller's permissions and the message
 * broker, and serializes whatever object comes back as the HTTP result.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Base class for connector services. */
public abstract class AuthenticationToolServiceBase extends SolmeRioServiceBase {

	/** documentation of name parameter */
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";

	/** documentation of type parameter */
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws InternalServiceException, ServiceException, StorageException {
		// Runs before any parameter is read or any index is opened, so a caller without permission
		// or without a required parameter is turned away before any storage is touched.
		checkPreconditions(query);

		String serverName = query.getStringParameter("server-name");
		// An unknown type name fails here as a BadRequestException, before any index is opened.
		EAuthenticationTool authenticationTool = getAuthenticationTool(query.getStringParameter("server-type"));

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		// The provider depends only on the tool type; the server name is applied later, when the
		// strategy is built.
		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(authenticationTool);
		// The option index is passed on so that the strategy can look up the settings for the
		// named server.
		AuthenticationToolServiceStrategyBase<?> serviceStrategy = getServiceStrategy(toolProvider, serverName,
				optionIndex);
		try {
			// Every strategy gets the progress index stored under the fixed key "##maintenance##",
			// not one tied to a single project.
			AnalysisProgressIndexBase progressIndex = getIndexLayer().openProgressIndex("##maintenance##");
			// The strategy receives the caller's permissions and the broker, so it decides by
			// itself what to change and what to report.
			Object result = serviceStrategy.process(query, optionIndex, groupIndex, userIndex, progressIndex,
					getPermissions(), getServiceInfo().getMessageBroker());
			return serializeObjectToHttp(result, query);
		} catch (AuthenticationToolServiceException e) {
			// Only strategy failures are wrapped here; the original message goes into the text and
			// the exception is kept as the cause.
			throw new InternalServiceException("Communication with authentication tool failed (" + e.getMessage() + ").",
					e);
		}
	}

	/** Checks whether all preconditions for the service are fulfilled. */
	private void checkPreconditions(HttpQuery query) throws ServiceException, BadRequestException {
		// Runs through the overridable hook, so subclasses can tighten the check without changing
		// the parameter checks below it.
		checkPermissions();
		query.requireParameter("server-name");
		query.requireParameter("server-type");
	}

	/**
	 * Check permissions: By default requires the global permission to create
	 * users. Overwrite to change.
	 */
	protected void checkPermissions() throws UnauthorizedException {
		// Subclasses that override this and call super add their own permissions on top of this
		// default.
		getPermissions().checkGlobalPermissionWithLegacyException(EGlobalPermission.CREATE_USERS);
	}

	/** Returns the authentication tool that matches the name. */
	private static EAuthenticationTool getAuthenticationTool(String authenticationToolName) throws BadRequestException {
		EAuthenticationTool authenticationTool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class,
				authenticationToolName);
		// A null here means the name matched no constant in the enum, even when case is ignored;
		// it is reported as a client error that names the bad value.
		if (authenticationTool == null) {
			throw new BadRequestException("Authentication tool does not exist: " + authenticationToolName);
		}
		return authenticationTool;
	}

	/**
	 * Creates the service strategy for the given tool.
	 */
	protected abstract AuthenticationToolServiceStrategyBase<?> getServiceStrategy(
			IAuthenticationToolProvider toolProvider, String serverName, ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException;

}
