package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.wiql.EWiqlWhereClauseCombinator;
import com.melnevo.core.tfs.wiql.IWiqlWhereOperator;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.core.tfs.wiql.WiqlWhereClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods for the Azure DevOps / TFS work item connector.
 */
public final class AzureDevOpsIssueConnectorUtils {

	private AzureDevOpsIssueConnectorUtils() {
		// utility class
	}

	/**
	 * Returns the WIQL query selecting the IDs of the work items of the projects and types (all if empty) that match
	 * the filters and, if the condition is not empty, the additional condition; ordered by ID.
	 */
	public static String buildWorkItemQuery(Collection<String> projects, TfsWorkItemFilterParameters filterParameters,
			Collection<String> itemTypes, WiqlWhereClause additionalCondition) {
		List<WiqlWhereClause> clauses = new ArrayList<>();
		clauses.add(WiqlWhereClause.collection("System.TeamProject", IWiqlWhereOperator.EWiqlCollectionOperator.IN,
				projects));
		clauses.add(WiqlWhereClause.collection("System.WorkItemType", IWiqlWhereOperator.EWiqlCollectionOperator.IN,
				itemTypes));
		clauses.add(filterParameters.buildWiqlClause());
		clauses.add(additionalCondition);
		return new SimpleWiqlBuilder().select("System.Id").from("WorkItems")
				.where(WiqlWhereClause.combine(EWiqlWhereClauseCombinator.AND, clauses)).orderBy(true, "System.Id")
				.build();
	}

	/** Checks that work items can be queried with the given filters; fails with a message naming the server. */
	public static void checkWorkItemRetrieval(String uri, IWorkItemRestClient workItemRestClient,
			Collection<String> projects, TfsWorkItemFilterParameters filterParameters, Collection<String> itemTypes)
			throws ConnectorValidationException {
		String query = buildWorkItemQuery(projects, filterParameters, itemTypes, WiqlWhereClause.empty());
		try {
			workItemRestClient.queryByWiql(new IWorkItemRestClient.WiqlQuery(query), 1);
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(
					"Could not query work items from " + uri + " with the given filters: " + e.getMessage(), e);
		}
	}
}
