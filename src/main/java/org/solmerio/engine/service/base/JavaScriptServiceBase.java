package org.solmerio.engine.service.base;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/** Base class for services that answer GET requests with JavaScript code. */
public abstract class JavaScriptServiceBase extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);
		return new HttpResult(EMimeType.JAVASCRIPT, getScript(query));
	}

	/** Returns the JavaScript code for the given request. */
	protected abstract String getScript(HttpQuery query) throws InternalServiceException, BadRequestException;
}
