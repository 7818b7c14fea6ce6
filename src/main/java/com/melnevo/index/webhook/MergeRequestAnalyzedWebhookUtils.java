/*
 * Assembles and posts a merge-request-analyzed webhook in a single static call. The engine delta
 * is converted to its DTO and combined with metadata and test coverage into
 * MergeRequestAnalyzedWebhookPayload. The result is wrapped in the event envelope and passed to
 * WebhookSender. Service and storage exceptions are left to the caller.
 */
package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaDto;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.UserResolvedMergeRequest;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Logic for sending merge request analyzed WebHook messages.
 */
public final class MergeRequestAnalyzedWebhookUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Throwing here blocks instantiation even through reflection, since the class offers only
	 * static methods.
	 */
	private MergeRequestAnalyzedWebhookUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Sends a webhook message containing merge request metadata, the calculated delta and the test coverage delta.
	 */
	public static void send(
			ServerOptionIndex serverOptionIndex,
			PublicProjectId projectId,
			UserResolvedMergeRequest userResolvedMergeRequest,
			MergeRequestDeltaIndex.@Nullable MergeRequestDelta delta,
			@Nullable TestCoverageDeltaInfo testCoverage) throws ServiceCallException, StorageException {
		// A null delta stays null in the payload rather than being converted.
		MergeRequestDeltaDto deltaPayload = null;
		if (delta != null) {
			deltaPayload = MergeRequestDeltaDto.from(delta);
		}
		MergeRequestAnalyzedWebhookPayload payload = new MergeRequestAnalyzedWebhookPayload(
				projectId.toString(),
				userResolvedMergeRequest,
				deltaPayload,
				testCoverage
		);
		boolean sent = WebhookSender.sendWebhook(
				serverOptionIndex,
				WebhookPayload.forMergeRequestAnalyzed(payload)
		);
		// False means WebhookSender skipped the call because the URL or bearer token is empty, and
		// then nothing is logged.
		if (sent) {
			// The merge request identifier is read only when logging a successful send.
			LOGGER.atInfo()
					.withMarker(LoggingUtils.INTERACTION)
					.log("Successfully sent merge-request-analyzed webhook for {} in project {}.",
							userResolvedMergeRequest.mergeRequest().getMergeRequest().identifier, projectId);
		}
	}
}
