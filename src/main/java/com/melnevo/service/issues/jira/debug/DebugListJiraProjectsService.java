/*
 * Lists, as plain text, the Jira projects that a stored external account can reach. The account
 * name from the path is looked up in the global ExternalAccountIndex. Its URI, user name and
 * password build a JiraClient, which is switched to the instance-aware variant for the server's
 * detected instance type. The returned key-to-name map is rendered as comma-joined "KEY(Name)"
 * entries under a header line. A blank name or an unknown account ends in 400 Bad Request, not a
 * server error.
 */
package com.melnevo.service.issues.jira.debug;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Debug functionality for listing the projects accessible via a Jira connection. */
@Path("api/jira/debug/accessible-projects/{accountName}")
public class DebugListJiraProjectsService extends ApiBase {

	/**
	 * Returns a list of all Jira projects that can be accessed by Melnevo's Jira user.
	 */
	@GET
	@Operation(summary = "Returns a list of all Jira project names that can be accessed by Melnevo's Jira user", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllJiraProjects(
			@Parameter(description = "The name of the external credential entry (set in Web UI upon creation)") @PathParam("accountName") String accountName)
			throws StorageException, BugTrackerException, ServiceCallException, ConnectorValidationException {
		// An empty or null name is answered with 400 before any storage is opened.
		if (StringUtils.isEmpty(accountName)) {
			throw new BadRequestException("Please specify the account name");
		}
		ExternalAccountIndex credentialsIndex =
				getGlobalStorageSystem().openGlobalIndex(ExternalAccountIndex.class);
		// An unknown account name also yields 400, and the name is echoed in the message so the
		// caller can see what was looked up.
		ExternalAccount credentials = credentialsIndex.getExternalAccount(accountName).orElseThrow(
				() -> new BadRequestException("No credentials found for name " + accountName));
		// A fresh client is built from the stored credentials on each request; nothing is kept
		// between calls.
		JiraClient jiraClient = new JiraClient(credentials.uri, credentials.username, credentials.password,
				Collections.emptyList());
		// The plain client first reports the instance type, and that type then selects the client
		// variant that fetches the project names by key.
		Map<String, String> projects = jiraClient.toInstanceAwareClient(jiraClient.getInstanceType())
				.getProjectNamesByKey();
		// Each entry is rendered as key then name in parentheses: key ABC with name Alpha gives
		// "ABC(Alpha)". The order follows the map's entry order.
		List<String> projectRepresentations = CollectionUtils.map(projects.entrySet(),
				entry -> entry.getKey() + "(" + entry.getValue() + ")");

		// The entries are joined with a bare comma and no space.
		return "Jira projects accessible by Melnevo's Jira user for account '" + accountName + "':\n" +
				StringUtils.concat(projectRepresentations, ",");
	}
}
