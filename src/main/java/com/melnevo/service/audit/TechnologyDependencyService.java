/*
 * Answers a project-scoped GET with the third-party dependencies found in project storage, as a
 * sorted list of strings. The package depth from the query and the history option go to a
 * ThirdPartyDependencyExtractor, which collects the set; the set is then sorted and serialized.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;

/** Service to retrieve all 3rd-party-dependencies. Crops the packages based on the user-specified max package depth. */
@ASolmeRioService(id = "technology-dependencies", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDoc(name = TechnologyDependencyService.PACKAGE_DEPTH, methods = EHttpMethod.GET, description = "Maximum package depth for returned cropped packages.", required = true)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve all 3rd-party-dependencies. Crops the packages based on the user-specified maximum package depth.", returnValue = "List<String>")
public class TechnologyDependencyService extends TreeMapService {

	/** Maximum package depth to be used */
	public static final String PACKAGE_DEPTH = "package-depth";
	
	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission on the current project is checked before any storage is touched.
		getPermissions().checkReadCurrentProject();

		// A missing parameter does not fail the request here; -1 is passed on instead.
		int packageDepth = query.getIntParameter(PACKAGE_DEPTH, -1);

		// The third argument is null here, where the treemap service passes the chosen dependency.
		ThirdPartyDependencyExtractor dependencyExtractor = new ThirdPartyDependencyExtractor(
				getProjectStorageSystem(), determineHistoryOption(query), null, packageDepth);

		Set<String> dependencies = dependencyExtractor.retrieveAllDependencies();

		// for having a stable order
		List<String> sortedDependencies = new ArrayList<>(dependencies);
		// Natural String order: "org.b" sorts before "org.c", and upper-case letters before
		// lower-case.
		Collections.sort(sortedDependencies);

		return serializeObjectToHttp(sortedDependencies, query);
	}

}
