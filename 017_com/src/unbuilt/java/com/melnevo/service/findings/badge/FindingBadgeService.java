/*
 * Renders the finding delta computed by FindingDeltaService as an SVG badge for anonymous callers.
 * processQuery lets the parent compute the delta for the given path and commit range, then hands
 * it to FindingBadgeCreator. process wraps the parent's request handling so that authorization and
 * bad-request failures come back as badge images instead of error responses, which lets an
 * embedded image still show something.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.findings.FindingDeltaService;

import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;

/**
 * Service for generating a findings badge.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = FindingBadgeService.SERVICE_NAME, type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns a SVG badge.", returnValue = "SVG")
public class FindingBadgeService extends FindingDeltaService {

	/** Name of the service. */
	public static final String SERVICE_NAME = "finding-badge.svg/";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only UnauthorizedException and BadRequestException become badges. Other service and
		// storage exceptions still propagate to the caller.
		try {
			return super.process(query);
		} catch (UnauthorizedException unauthorizedException) {
			return BadgeCreatorBase.createUnauthorizedBadgeResponse();
		} catch (BadRequestException badRequestException) {
			return BadgeCreatorBase.createErrorBadgeResponse();
		}
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// The cast depends on the parent's processQuery returning a FindingDelta as its result
		// object; any other type would fail here with a ClassCastException.
		FindingDelta findingDelta = (FindingDelta) super.processQuery(query, uniformPath, start, end,
				historyAccessOption);
		// A new badge is built from the delta on every request, and the second constructor
		// argument is always false here.
		return new HttpResult(EMimeType.SVG, new FindingBadgeCreator(findingDelta, false).createBadge());
	}

}
