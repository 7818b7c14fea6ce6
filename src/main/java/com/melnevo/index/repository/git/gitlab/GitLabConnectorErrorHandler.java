package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.utils.HttpRequestUtils;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Turns failed calls to the GitLab API made while validating a connector into validation errors that tell the user
 * what could not be done and why.
 */
public final class GitLabConnectorErrorHandler {

	private GitLabConnectorErrorHandler() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Creates the validation error for a failed GitLab call.
	 *
	 * @param action
	 *            what the connector tried to do, e.g. "check the project access level".
	 */
	public static ConnectorValidationException toValidationException(ServiceCallException e, String action) {
		String reason;
		if (e.getStatusCode() == 0) {
			reason = StringUtils.emptyIfNull(e.getMessage());
		} else {
			// The status message already holds the explanation the GitLabErrorMessageInterceptor added.
			reason = e.getStatusCode() + " " + StringUtils.emptyIfNull(e.getStatusMessage());
		}
		return new ConnectorValidationException(
				"Could not " + action + " on GitLab: " + HttpRequestUtils.removeHtmlTags(reason.strip()), e);
	}
}
