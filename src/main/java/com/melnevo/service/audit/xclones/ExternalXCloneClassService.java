/*
 * Lists every external cross clone class stored in the project's ExternalXCloneIndex and
 * serializes the list into the response in the format the query asks for. Access rules come from
 * the status service's static check, so both endpoints require administrative access and an audit
 * license.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Service providing all the external cross clone classes {@link ExternalXCloneIndex} for a project.
 */
@ASolmeRioService(id = "external-x-clone-classes", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service returning all external cross clones.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ExternalXCloneClass>", description = "Returns the found clone classes.")
public class ExternalXCloneClassService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the method check, so a caller without rights is rejected even when using a
		// wrong HTTP method.
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());
		query.checkMethod(EHttpMethod.GET);
		// Only GET gets past this point; every clone class is loaded at once and returned in a
		// single response.
		List<ExternalXCloneClass> externalClasses = openProjectIndex(ExternalXCloneIndex.class, null)
				.getAllCloneClasses();

		return serializeObjectToHttp(externalClasses, query);
	}
}
