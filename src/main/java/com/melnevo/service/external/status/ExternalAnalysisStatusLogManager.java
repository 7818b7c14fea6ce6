package com.melnevo.service.external.status;

import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.service.framework.util.BodyPartWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import com.melnevo.core.user.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Logs the steps of one upload request and collects them as the messages of the upload's processing step, which the
 * status of the upload shows.
 */
public class ExternalAnalysisStatusLogManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum number of characters of a report shown in the messages. */
	private static final int MAX_REPORT_PREVIEW_LENGTH = 100;

	/** The messages collected for the current request. */
	private final List<String> processingMessages = new ArrayList<>();

	/** Records the start of an upload request by the user to the given service; earlier messages are dropped. */
	public void logUploadStepInitiation(Class<?> serviceClass, User user) {
		processingMessages.clear();
		log("Upload via " + serviceClass.getSimpleName() + " by " + user.getUsername());
	}

	/** Records the session ID given with the request. */
	public void logSessionId(String sessionId) {
		log("Session ID: " + sessionId);
	}

	/** Records the HTTP method and the parameters of the request. */
	public void logParameters(EHttpMethod method, Object parameters) {
		log("Method: " + method + ", parameters: " + parameters);
	}

	/** Records a single parameter of the request; parameters without value are skipped. */
	public void logParameter(String name, @Nullable Object value) {
		if (value != null) {
			log("Parameter " + name + ": " + value);
		}
	}

	/** Records the uploaded reports with their file names and the beginning of their content. */
	public void logReports(List<BodyPartWrapper> reports) {
		for (BodyPartWrapper report : reports) {
			log("Report " + report.getFileName() + ": "
					+ StringUtils.truncateWithEllipsis(StringUtils.emptyIfNull(report.getBodyPart()),
							MAX_REPORT_PREVIEW_LENGTH));
		}
	}

	/** Records the creation of the session. */
	public void logSessionCreation(String sessionId) {
		log("Created session " + sessionId);
	}

	/** Records that the existing session was used. */
	public void logSessionFetch(String sessionId) {
		log("Using existing session " + sessionId);
	}

	/** Records the commit of the session. */
	public void logSessionCommit(String sessionId) {
		log("Committed session " + sessionId);
	}

	/** Records that the request succeeded. */
	public void logSuccess() {
		log("Upload successful");
	}

	/** Records that the request failed. */
	public void logError(Exception error) {
		processingMessages.add("Error: " + error.getMessage());
		LOGGER.warn("Upload failed: {}", error.getMessage(), error);
	}

	/** Returns the messages collected for the current request. */
	public List<String> getProcessingMessages() {
		return new ArrayList<>(processingMessages);
	}

	private void log(String message) {
		processingMessages.add(message);
		LOGGER.debug(message);
	}
}
