/*
 * Serves global web-UI requests for the state of completed and currently analyzed projects by
 * delegating to PerspectiveContextUtils.getProjectsState and serializing what it returns.
 */
package com.melnevo.service.project;

import com.melnevo.service.dashboard.PerspectiveContextUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Provides information about completed and currently-analyzed projects.
 */
@ASolmeRioService(id = ProjectsStateService.ID, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and currently-analyzed " +
		"projects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ProjectsState", description = "Returns the most " +
		"up-to-date information about completed and currently-analyzed projects.")
public class ProjectsStateService extends SolmeRioServiceBase {

	/** The service ID. */
	public static final String ID = "project-state-info";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Any HTTP method reaches this line, since process performs no method check. The inherited
		// info field is passed to getProjectsState unchanged, and its result is serialized against
		// the query.
		return serializeObjectToHttp(PerspectiveContextUtils.getProjectsState(info), query);
	}
}
