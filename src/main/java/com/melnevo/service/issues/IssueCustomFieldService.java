/*
 * Fetches the custom fields an issue tracker offers, for a connector configuration sent as the
 * body of a PUT request. The configuration is loaded into a connector descriptor with access to
 * the index layer and the global external credentials index, and only descriptors implementing
 * ICustomFieldsProvidingConnectorDescriptor are asked for their fields. Other methods, unsuitable
 * connectors and the caught configuration, service and storage errors are reported as a message
 * inside an ExternalToolIssueCustomFieldResult instead of failing the request.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.model.ExternalToolIssueCustomFieldResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;

@ASolmeRioService(id = "issue-custom-fields", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides access to the custom fields provided by issue trackers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "IssueCustomFieldResult", description = "Returns the list of all available custom fields")
public class IssueCustomFieldService extends SolmeRioServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Serves as the logged error text and as the prefix of the message returned to the caller,
	 * which appends the exception message after a newline.
	 */
	private static final String ERROR_MESSAGE = "Error while fetching custom fields from issue tracker";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) {
		// Other methods are not rejected with an error status; the caller receives a result
		// carrying only the message, e.g. "Method not supported: GET".
		if (query.getMethod() != EHttpMethod.PUT) {
			return serializeObjectToHttp(new ExternalToolIssueCustomFieldResult("Method not supported: " + query.getMethod().name()), query);
		}

		try {
			getPermissions().checkConfigureProjects();
			ConnectorConfiguration connectorConfiguration = parseObjectFromHttpWithNullCheck(query, ConnectorConfiguration.class);
			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The initialization context gives the connector the index layer and the global
			// external credentials index, cast to IExternalCredentialsProvider.
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration,
                    new ConfigurationInitializationContext(getIndexLayer(), (IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null)), null);
			// Connectors that cannot list custom fields yield a message result naming the
			// connector instead of fields.
			if (!(connector instanceof ICustomFieldsProvidingConnectorDescriptor)) {
				return serializeObjectToHttp(new ExternalToolIssueCustomFieldResult(
						"Service called with invalid connector descriptor: " + connector.getName()), query);
			}

			return serializeObjectToHttp(
					new ExternalToolIssueCustomFieldResult(((ICustomFieldsProvidingConnectorDescriptor) connector).fetchCustomFields()),
					query);
		} catch (ProjectConfigurationException | ServiceException | StorageException e) {
			LOGGER.error(ERROR_MESSAGE, e);
			return serializeObjectToHttp(
					new ExternalToolIssueCustomFieldResult(ERROR_MESSAGE + ":\n" + e.getMessage()), query);
		}
    }
}
