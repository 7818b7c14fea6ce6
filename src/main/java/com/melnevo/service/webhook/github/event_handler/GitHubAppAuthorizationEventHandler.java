/*
 * Reacts to the GitHub App authorization webhook. The JSON payload is deserialized, and only for
 * the action "revoked" the stored OAuth token of the sending GitHub login is removed from the
 * global OAuth token index. Any other action leaves the index untouched.
 */
package com.melnevo.service.webhook.github.event_handler;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.service.webhook.github.data.GitHubAppAuthorizationEventPayload;

/** Forgets the OAuth token of a user who revoked the authorization of the GitHub App. */
class GitHubAppAuthorizationEventHandler extends GitHubWebhookEventHandlerBase {

	GitHubAppAuthorizationEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(String eventPayload) throws StorageException, JsonSerializationException {
		GitHubAppAuthorizationEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				GitHubAppAuthorizationEventPayload.class);
		// The constant comes first, so a payload without an action yields false instead of a
		// NullPointerException.
		if ("revoked".equals(payload.action())) {
			indexLayer.openGlobalIndex(OAuthTokenIndex.class).removeUserOAuthToken(payload.sender().getLogin());
		}
	}
}
