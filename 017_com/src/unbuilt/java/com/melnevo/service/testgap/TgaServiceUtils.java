/*
 * Static helpers for test-gap services. processIssueQuery turns an issue query into issue IDs and
 * preloads one issue-mapping cache for them. It then builds a single-issue request for each ID,
 * using the same coverage options and cache, and collects each assessed result.
 * checkProjectPermissions checks read access in each named project after resolving its alias.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.query.TgaSingleIssueRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;

public class TgaServiceUtils {

	/** Processes an issue query and assesses the data of each matching issue. */
	public static Collection<AssessedTgaData> processIssueQuery(ISolmeRioServiceInfo serviceInfo, String issueQuery,
																IssueCoverageSourceOptions issueCoverageSourceOptions) throws StorageException, ServiceException {
		List<String> issueIds;
		try {
			// The query runs with the current user, so the returned IDs depend on that user's view
			// of the issues.
			issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery, serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse and compile errors are turned into a bad request that carries the parser's
			// message, because they come from the client's query text.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}

		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(serviceInfo, issueIds);

		// Holds one entry per returned ID, in the order the query returned the IDs; an empty
		// result gives an empty collection.
		Collection<AssessedTgaData> data = new ArrayList<>();
		for (String issueId : issueIds) {
			TgaSingleIssueRequest request = TgaSingleIssueRequest.createFromIssueCoverageSourceOptions(
					issueId, issueCoverageSourceOptions, serviceInfo, mappingIndexCache);
			AssessedTgaData assessedData = request.fetchAndAssessData();

			data.add(assessedData);
		}
		return data;
	}

	/** Check permission to read in all related projects. */
	public static void checkProjectPermissions(ISolmeRioServiceInfo serviceInfo, Collection<String> projectNames)
			throws StorageException, ServiceException {
		// The project index is opened even when projectNames is null, although it is used only
		// inside the loop.
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		if(projectNames != null) {
			for (String projectName : projectNames) {
				// Resolving aliases first means the permission check runs on the project name the
				// alias points to, not on the alias the request used.
				projectName = projectIndex.resolveAlias(projectName);
				serviceInfo.getPermissions().checkReadInProject(projectName);
			}
		}
	}
}
