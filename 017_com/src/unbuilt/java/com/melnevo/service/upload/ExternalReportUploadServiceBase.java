/*
 * Base class for POST upload services that parse report files and store the result in an external
 * analysis session. processWithStatusLogging checks upload permission and the HTTP method. It then
 * loads the session named by the "session" parameter, or creates a new one when that parameter is
 * absent. It merges the subclass's parseReports result into the session and commits the session
 * only if this call created it. The session's commit is passed to parseReports. For an existing
 * session, that commit is also copied into the inherited sessionCommit field. Subclasses can call
 * extractReports to get the uploaded "report" parts.
 */
package com.melnevo.service.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

/**
 * Base class for services importing report files. The parsed reports are
 * stored in an external analysis session.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or a redirect if uploading worked.", description = "Uploads an external analysis report to Melnevo.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "report", required = true, description = "The path of the file to be uploaded."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "partition", required = true, description = "The name of the logical partition to store the results into. "
				+ "All existing data in this partition will be invalidated. "
				+ "A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "t", description = "The commit for which the session should be created. Format is 'branch:timestamp'"),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "revision", description = "The repository revision (e.g. Git commit hash) for which the session should be created. "
				+ "Will be resolved to the corresponding commit for the optional paramter 't'."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "repository", description = "The repository corresponding to the revision. Must be set if the same revision is "
				+ "present in multiple repositories connected to the project."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "movetolastcommit", required = false, description = "If given and true, the upload timestamp will be "
				+ "adjusted to a free timestamp shortly after the lastest commit before the timestamp passed to the "
				+ "query (recommended for better merge commit handling)."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "redirect", required = false, description = "If given and the sender accepts HTML, a redirect response will "
				+ "be sent instead of the string 'success'"),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.POST }, name = "session", required = false, description = "If a session ID is provided with this parameter, the results "
				+ "will be appended to the given session instead of creating a new session.") })
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Multi-part parameter name for the report contents. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/**
	 * Name of the parameter that is sent with the URL to redirect to after the
	 * file was loaded.
	 */
	public static final String REDIRECT_PARAMETER_NAME = "redirect";

	/**
	 * Optional parameter to provide a session id. If this parameter is
	 * provided, the results will be appended to the given session instead of
	 * creating a new session.
	 */
	public static final String SESSION_PARAMETER = "session";

	// The permission check comes first, so a user without upload rights is rejected before the
	// HTTP method is even checked.
	@Override
	protected HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkExternalUpload();
		query.checkMethod(EHttpMethod.POST);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		// A null value here decides both that a new session is created and, later, that it is
		// committed within this request.
		String sessionId = query.getStringParameter(SESSION_PARAMETER);
		ExternalAnalysisSessionInfo session = getOrCreateSession(sessionId, query, sessionIndex);

		// The reports are parsed against the session's commit, so an appended upload uses the
		// commit of the existing session and not one taken from this request. The single result is
		// wrapped in a one-element list for the merge.
		sessionIndex.insertAndMergeImportInfos(session,
				Collections.singletonList(parseReports(query, session.getCommit())));

		// A session supplied by ID is not committed here, so later requests can still append to
		// it; only a session created in this call is committed right away.
		if (sessionId == null) {
			commitSession(sessionIndex, session);
		}
		// The success string is returned only when no redirect parameter is given; whether a
		// redirect is actually sent is left to redirectIfInteractive.
		String url = query.getStringParameter(REDIRECT_PARAMETER_NAME);
		if (url != null) {
			return redirectIfInteractive(query, url);
		}
		return createSuccessResult();
	}

	/**
	 * Fetches an existing {@link ExternalAnalysisSessionInfo session info} if the session ID is passed, otherwise creates a new session.
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(String sessionId, HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		if (sessionId == null) {
			return createSession(query, sessionIndex);
		} else {
			// An unknown session ID fails the request as a bad request naming that ID, before
			// anything is parsed or stored.
			ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
					.orElseThrow(() -> new BadRequestException("No session with ID " + sessionId + " found!"));
			// Sets the inherited sessionCommit and processingMessages fields so the rest of the
			// request sees the fetched session's commit and logs the reuse.
			sessionCommit = session.getCommit();
			processingMessages.add("Fetched session with id " + session.getSessionId());
			return session;
		}
	}

	/** Parses the uploaded reports in the given request. */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException;

	/** Extracts a list of uploaded reports from the request. */
	public static List<LazyMultiPartContent> extractReports(HttpQuery query) throws BadRequestException {
		// Collects every multi-part entry named "report", so one request may carry several report
		// files.
		List<LazyMultiPartContent> reports = query.getMultiPartData(REPORT_PARAMETER_NAME);
		// An upload with no report parts is rejected, so subclasses can rely on getting at least
		// one report.
		if (reports.isEmpty()) {
			throw new BadRequestException("You did not provide any reports via the " + REPORT_PARAMETER_NAME
					+ " multi-part form data parameter");
		}
		return reports;
	}
}
