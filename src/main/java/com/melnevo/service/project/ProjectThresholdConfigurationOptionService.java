/*
 * Returns the threshold.configuration option of the current project for GET requests. It opens the
 * project option index and takes the registry singleton. OptionServiceBase.getSingleOption then
 * looks the option up under a fixed category, and the found value is serialized as the response.
 */
package com.melnevo.service.project;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import com.melnevo.core.rest.EHttpMethod;

/** Service returning the threshold configuration option of the current project. */
@ASolmeRioService(id = "project-threshold-configuration-option", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the project threshold configuration option.")
public class ProjectThresholdConfigurationOptionService extends SolmeRioServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		ProjectOptionIndex index= openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry registry= ProjectOptionRegistry.getInstance();

		// This category string is passed unchanged to getSingleOption, together with the option
		// name and the opened index and registry from which the option is resolved.
		String optionCategory= "<p>";

		return serializeObjectToHttp(OptionServiceBase
						.getSingleOption(optionCategory, "threshold.configuration", index, registry),
				query);
	}
}
