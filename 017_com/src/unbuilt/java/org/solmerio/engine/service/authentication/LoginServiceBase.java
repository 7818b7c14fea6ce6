package org.solmerio.engine.service.authentication;

import com.melnevo.core.authenticate.SessionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import com.melnevo.core.user.User;

/**
 * Base class for services that can be used to login to Melnevo. Provides support for appending the session
 * information to the result.
 */
public abstract class LoginServiceBase extends SolmeRioServiceBase {

	/**
	 * Appends cookies for a new session with the given parameters to the HTTP
	 * result.
	 *
	 * @param result
	 *            the result to which to append the cookies
	 * @param user
	 *            the user
	 * @param useLongSession
	 *            whether to use a long session or not
	 */
	protected HttpResult appendNewSession(HttpResult result, User user, boolean useLongSession)
			throws StorageException {
		// Sessions are stored in the global index rather than in a project index.
		SessionIndex sessions = openGlobalIndex(SessionIndex.class, null);
		ISolmeRioServiceInfo info = getServiceInfo();
		// useLongSession is passed through unchanged; the returned result, not necessarily the
		// argument, carries the session cookies.
		return info.getAuthenticationRequestHandler().createSessionCookieHeader(user, result,
				info.getServerConfiguration(), sessions,
				useLongSession);
	}

}
