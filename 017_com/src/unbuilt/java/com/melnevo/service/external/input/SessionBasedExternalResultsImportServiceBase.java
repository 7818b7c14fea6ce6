/*
 * Implements a session-based upload protocol for external analysis results and leaves only the
 * extraction of results from a request to subclasses, through getImportInfos.
 * processWithStatusLogging opens the project's session index once per request and dispatches on
 * the HTTP method. GET creates a session and returns its ID as plain text, PUT merges results into
 * an open session, POST commits an open session, and DELETE removes a session together with the
 * data stored under its commit. Clients call GET first, then PUT any number of times, then POST.
 * PUT and POST fail when the session is not open. With the skip-session parameter, a single PUT
 * runs the whole create, insert and commit sequence itself. getOpenSession also writes the
 * inherited sessionCommit and processingMessages fields as a side effect.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.util.Collections;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service used to upload external results, e.g. code metrics. To upload code metrics, the following steps have to be
 * followed:
 *
 * <ul>
 * <li>Call <code>GET</code> to obtain a session ID.</li>
 * <li>Call <code>PUT</code> (multiple times) to commit individual file results.</li>
 * <li>Call <code>POST</code> to finish the import.</li>
 * </ul>
 */
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "This method is used to obtain a new session ID.",

				returnValue = "The session ID as PLAIN/TEXT string."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT,
				description = "Adds results for one or more file to the session. The body must be of type "
						+ "ExternalAnalysisImportInfos. The session ID is passed as last part of the URL. For performance "
						+ "reasons, it is recommended to batch calls to this service, i.e. not commit all files using single "
						+ "calls.",

				returnValue = "The string 'success' if addition worked."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
				description = "Commits and closes the given session. The session ID is passed as last part of the URL. The "
						+ "content of the request body is ignored.",

				returnValue = "The string 'success' if closing the session worked."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE,
				description = "This method is used to delete a session in case of abortion. The session ID is passed as "
						+ "last part of the URL. ",

				returnValue = "The string 'success' if deletion worked.") })

@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "t", required = true, description = "The commit for which the session should be created. "
				+ "This commit should be the commit from the repository for which the code was obtained. If no commit "
				+ "is provided, the current time will be used."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "message", required = false, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition"
				+ " will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are "
				+ "two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.PUT }, name = SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER, required = false, description = ""
				+ "If the parameter is given, no session needs to be attached and a new one is created and closed on the fly after the service call. "
				+ "NOTE: This means all parameters usually used for GET request need to be specified for the request.") })
public abstract class SessionBasedExternalResultsImportServiceBase
		extends SessionBasedExternalAnalysisServiceBase {

	/** Parameter name to be used if the session should be automatically created/committed */
	public static final String SKIP_SESSION_PARAMETER = "skip-session";

	/**
	 * Obtain the results to import
	 *
	 * @throws StorageException
	 */
	protected abstract ExternalAnalysisImportInfos getImportInfos(HttpQuery query)
			throws ServiceException, StorageException;

	/** {@inheritDoc} */
	@Override
	protected HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException {
		// The index is opened once here and handed to every helper, so all steps of one request
		// work on the same index instance.
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			return obtainSessionId(query, sessionIndex);
		case DELETE:
			// GET never reads a session ID from the URL. DELETE and POST always need one, and PUT
			// needs one only when skip-session is absent, so a missing ID fails in getSessionId
			// with a bad request.
			return deleteAnalysisResults(getSessionId(query), sessionIndex);
		case PUT:
			return insertAnalysisResults(query, sessionIndex);
		case POST:
			return commitAnalysisResults(getSessionId(query), sessionIndex);
		default:
			// Any other method, for example HEAD, ends here as an internal error rather than a bad
			// request.
			throw new InternalServiceException("Unknown/unsupported HTTP method: " + query.getMethod());
		}
	}

	/** Create and return a new session id. */
	private HttpResult obtainSessionId(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		return new HttpResult(EMimeType.PLAIN, session.getSessionId());
	}

	/**
	 * Insert new results for the session whose id is the last part of the URL. If the skip-session parameter is given,
	 * a session is created and committed on the fly instead.
	 */
	private HttpResult insertAnalysisResults(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// Only whether the parameter is present matters; its value is never read.
		boolean skipSession = query.getStringParameter(SKIP_SESSION_PARAMETER) != null;
		if (skipSession) {
			importWithoutSession(query, sessionIndex);
		} else {
			ExternalAnalysisSessionInfo session = getOpenSession(getSessionId(query), sessionIndex);
			// The subclass's import infos are wrapped in a one-element list, so each PUT merges
			// exactly one batch into the session.
			sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(getImportInfos(query)));
		}
		return createSuccessResult();
	}

	// Runs the full GET, PUT and POST sequence inside one call, so the request must carry the GET
	// parameters such as the commit and the partition. If any step fails after the session was
	// created, the session and its commit data are deleted before the exception is rethrown.
	private void importWithoutSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// Stays null until createSession succeeds, which tells the cleanup below whether there is
		// anything to delete.
		String sessionId = null;
		try {
			ExternalAnalysisSessionInfo sessionInfo = createSession(query, sessionIndex);
			sessionId = sessionInfo.getSessionId();

			// The newly created session is looked up again through getOpenSession, which records
			// its commit and a processing message just as a regular PUT would.
			ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
			sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(getImportInfos(query)));

			// Committing fetches the session again and checks that it is still open. Its success
			// result is discarded because insertAnalysisResults builds its own.
			commitAnalysisResults(sessionId, sessionIndex);
		} catch (Exception e) {
			if (sessionId != null) {
				deleteAnalysisResults(sessionId, sessionIndex);
			}
			// Rethrowing a caught Exception compiles because the try block throws only
			// StorageException and ServiceException as checked types. Unchecked exceptions also
			// pass through here after the cleanup.
			throw e;
		}
	}

	// Looks up a session and requires it to be open. An unknown ID gives a not-found error, and a
	// known but closed session gives an internal error.
	private ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId).orElseThrow(
				() -> new ServiceNotFoundException("Unknown session ID: " + sessionId));
		// These fields are set before the open check, so a request that then fails on a closed
		// session still leaves the commit and the message recorded.
		sessionCommit = session.getCommit();
		processingMessages.add("Obtained session with id " + session.getSessionId());

		if (!session.isOpen()) {
			throw new InternalServiceException("Session " + sessionId + " has been closed!");
		}
		return session;
	}

	/** Commit the analysis results for the given session id. */
	private HttpResult commitAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);

		commitSession(sessionIndex, session);

		return createSuccessResult();
	}

	/** Delete all data for the given session id. */
	private static HttpResult deleteAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, BadRequestException {
		// Unlike in getOpenSession, an unknown ID here is a bad request, and the session need not
		// be open, so DELETE also removes sessions that are no longer open.
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId).orElseThrow(
				() -> new BadRequestException("Session with id '" + sessionId + "' does not exist."));
		// The commit's data is deleted before the session record because the commit is known only
		// from the session info.
		sessionIndex.deleteCommit(sessionInfo.getCommit());
		sessionIndex.deleteSession(sessionId);

		return createSuccessResult();
	}

	/**
	 * Extract the session id from the given query.
	 *
	 * @throws BadRequestException
	 *             in case that no session ID can be read.
	 */
	private static String getSessionId(HttpQuery query) throws BadRequestException {
		// For example, a target of "/abc" yields "abc", while a target of just "/" yields an empty
		// ID that is rejected below.
		String sessionId = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(sessionId)) {
			throw new BadRequestException("Session id missing!");
		}
		return sessionId;
	}
}
