/*
 * Answers a GET request by taking the query target as a script file name and returning the text
 * that the bundle context's JavaScript manager gives for it. A missing script becomes a
 * bad-request error and a build failure becomes an internal error, so callers of getScript see
 * only the two declared service exceptions.
 */
package com.melnevo.ui.service;

import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.ui.BundleContext;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.JavaScriptServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Service to serve JavaScript files obtained from the JavaScript manager.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Javascript files based on the JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript code.")
public class JavaScriptService extends JavaScriptServiceBase {

	/** {@inheritDoc} */
	@Override
	protected String getScript(HttpQuery query) throws InternalServiceException, BadRequestException {
		try {
			String scriptFileName = query.getTarget();
			String result = BundleContext.getInstance().getJavaScriptManager().obtainScript(scriptFileName);
			// A null result is reported to the client as a bad request naming the file, not served
			// as an empty script.
			if (result == null) {
				throw new BadRequestException("JavaScript not found: " + scriptFileName);
			}
			return result;
		} catch (JsBuildException e) {
			// The build error's message is copied into the new message and the error is kept as
			// the cause, so the failure detail survives the wrapping.
			throw new InternalServiceException("Could not obtain JavaScript: " + e.getMessage(), e);
		}
	}

	/** The name of this service. */
	public static final String SERVICE_NAME = "javascripts";
}
