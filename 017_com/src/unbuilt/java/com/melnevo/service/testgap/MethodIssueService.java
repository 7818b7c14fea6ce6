/*
 * Serves a project-scoped CSV download that lists the assessed methods for each requested issue
 * ID, plus a "[no-issue]" group, with each method's test state and a link.
 * processCrossAnnotationQuery fills two instance maps keyed by issue ID, one with the assessed
 * data and one with the commit the index was read at, and then hands writeCsv to the CSV result
 * helper. writeCsv reads both maps, so they must be filled before it runs. Every per-issue request
 * shares one preloaded issue-mapping cache, and read permission on each request's cross-annotation
 * projects is checked before that request's data is fetched.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaNoIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.query.TgaSingleIssueRequest;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.supercsv.io.CsvListWriter;

/** Produces a CSV representation of methods and test state for a set of issue IDs. */
@ASolmeRioService(id = "tga-method-issue.csv", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Finds all methods changed in the context of the given issue IDs. "
		+ "Returns these methods together with their test state and the issue IDs under which the changes were made as a CSV file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV file", description = "Downloads a CSV file with methods and their test state relative to the given issues.")
@ASolmeRioServiceParameterDoc(name = "issues", required = true, description = "The IDs of the issues for which to retrieve information.")
public class MethodIssueService extends CrossAnnotationServiceBase {

	/** Service parameter name for the list of issue IDs to query. */
	public static final String ISSUES_PARAMETER = "issues";

	/** Melnevo base URL (needed for creating links). */
	private String baseUrl;

	/** Maps issue IDs to the assessed data determined for them. */
	private final Map<String, AssessedTgaData> assessedDataPerIssue = new HashMap<>();

	/** Maps issue IDs to the commit on which the index was accessed during retrieval. */
	private final Map<String, CommitDescriptor> indexAccessCommits = new HashMap<>();

	// Gathers all data up front and only then builds the result, because the writeCsv callback
	// reads the instance maps instead of receiving the data as arguments.
	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		// Kept in a field for createLink; a null base URL is allowed there and yields relative
		// links.
		baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		// A missing issues parameter becomes an empty list, so the CSV then holds only the
		// "[no-issue]" rows.
		List<String> issueIds = CollectionUtils.emptyIfNull(query.getStringListParameter(ISSUES_PARAMETER));
		// Loading the mappings for all IDs at once lets each request in the loop reuse the same
		// cache instead of building its own.
		RepositoryCommitIssueMappingIndexCache cache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(getServiceInfo(), issueIds);

		for (String issueId : issueIds) {
			IssueCoverageSourceOptions issueCoverageSourceOptions = IssueCoverageSourceOptions
					.createFromHttpQuery(query, getServiceInfo());

			TgaSingleIssueRequest request = TgaSingleIssueRequest
					.createFromIssueCoverageSourceOptions(issueId, issueCoverageSourceOptions, getServiceInfo(), cache);
			// The check runs before anything is stored, so a permission failure throws without
			// adding this issue to either map.
			TgaServiceUtils.checkProjectPermissions(getServiceInfo(), request.getCrossAnnotationProjects());

			// A duplicate issue ID overwrites its earlier entries in both maps, so that ID appears
			// only once in the output.
			indexAccessCommits.put(issueId, request.getIndexAccessCommit());
			assessedDataPerIssue.put(issueId, request.fetchAndAssessData());
		}

		TgaNoIssueRequest noIssueRequest = TgaNoIssueRequest.createFromHttpQuery(query, getServiceInfo());
		TgaServiceUtils.checkProjectPermissions(getServiceInfo(), noIssueRequest.getCrossAnnotationProjects());

		// Stored under a fixed key so it goes through the same CSV loop as real issues; a
		// requested issue whose ID is exactly "[no-issue]" would be replaced here.
		assessedDataPerIssue.put("[no-issue]", noIssueRequest.fetchAndAssessData());
		indexAccessCommits.put("[no-issue]", noIssueRequest.getIndexAccessCommit());

		return CsvServiceUtils.createCsvHttpResult("method-issues", this::writeCsv);
	}

	// Issues are iterated in HashMap order, so the order of issue groups in the file is
	// unspecified; within a group, methods keep the order of getMethods().
	private void writeCsv(CsvListWriter csvListWriter) throws IOException {
		csvListWriter.writeHeader("Issue Id", "Path", "Offset", "Method name", "Last Change", "Test State", "Link");

		for (Map.Entry<String, AssessedTgaData> entry : assessedDataPerIssue.entrySet()) {
			String issueId = entry.getKey();
			AssessedTgaData assessedData = entry.getValue();
			writeEntriesForMethods(csvListWriter, issueId, assessedData.getMethods());
		}
	}

	private void writeEntriesForMethods(CsvListWriter csvListWriter, String issueId,
			List<AssessedTgaData.AssessedMethodData> assessedMethods) throws IOException {
		for (AssessedTgaData.AssessedMethodData method : assessedMethods) {
			// The commit lookup always finds an entry, because every key in the data map was also
			// put into indexAccessCommits.
			String link = createLink(method.getLocation(), indexAccessCommits.get(issueId));

			// Values are written in the same order as the header columns; the offset column gets
			// the whole region object.
			csvListWriter.write(issueId, method.getLocation().getUniformPath(), method.getLocation().getRegion(),
					method.getMethodName(), method.getLastChangeTimestamp(),
					method.getTestGapState().getShortDescription(), link);
		}
	}

	// Joins the base URL (forced to end in "/"), the perspective page, "#/", the project ID and
	// the URL-encoded path, then appends offset and commit options. For example, path "src/A.java"
	// is encoded as "src%2FA.java", and the offset is the region's start.
	private String createLink(MethodLocation location, CommitDescriptor indexAccessCommit)
			throws UnsupportedEncodingException {
		String melnevoLink = "";
		// Without a base URL the link stays relative, starting directly with the page name.
		if (baseUrl != null) {
			melnevoLink = StringUtils.ensureEndsWith(baseUrl, "/");
		}

		String perspectiveLink = "metrics.html";
		// Architecture artifact paths open the architecture page; all other paths open the metrics
		// page.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(location.getUniformPath())) {
			perspectiveLink = "architecture.html";
		}

		return melnevoLink + perspectiveLink + "#/" + getServiceInfo().getProjectId() + "/"
				+ URLEncoder.encode(location.getUniformPath(), FileSystemUtils.UTF8_ENCODING)
				+ ServiceClientUtils.createOptionString("offset", Integer.toString(location.getRegion().getStart()), "t",
				indexAccessCommit.toServiceCallFormat());
	}

}
