/*
 * Serves the login page, but redirects users who already hold a valid session cookie instead of
 * showing it. The cookie is checked against the global session index. Without a valid cookie, the
 * request goes to the single-page base class processing, configured by the resource name and
 * JavaScript entry point given below.
 */
package com.melnevo.ui.login;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.authenticate.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

/** Service used to display login page. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "login.html", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Displays the login page.")
public class MelnevoLoginService extends MelnevoSinglePageBase {

	/** Query parameter for the URL to redirect to after successful login */
	private static final String TARGET_QUERY_PARAM = "target";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException, InternalServiceException {
		SessionIndex sessionIndex = info.getGlobalStorageSystem().openGlobalIndex(SessionIndex.class, null);

		if (info.getAuthenticationRequestHandler().hasValidSessionCookie(query, sessionIndex)) {
			// The page of the default perspective is the target when no target parameter is given
			// or when the given one is rejected.
			String destination = EMelnevoPerspective.DEFAULT.getHtmlPageName();
			String targetParameter = query.getStringParameter(TARGET_QUERY_PARAM);
			if (targetParameter != null && !targetParameter.startsWith("/") && !targetParameter.contains("//")) {
				// prevents redirects to external URLs
				destination = targetParameter;
			}
			return HttpResult.createRedirect(destination, info);
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getJavaScriptEntryPoint() {
		return "ts.login.MelnevoLoginService";
	}

	/** {@inheritDoc} */
	@Override
	protected String getResourceName() {
		return "login";
	}

}
