package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.List;

/**
 * A connector that can list the custom fields its tool offers, so users can choose among them.
 */
public interface ICustomFieldsProvidingConnectorDescriptor {

	/** Returns the custom fields the tool offers. */
	List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException;
}
