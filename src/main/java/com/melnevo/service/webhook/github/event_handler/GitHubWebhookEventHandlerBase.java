package com.melnevo.service.webhook.github.event_handler;

import org.intellij.lang.annotations.Language;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** Handles one kind of event the GitHub App sends to Melnevo's webhook. */
public abstract class GitHubWebhookEventHandlerBase {

	/** The index layer the event is processed in. */
	protected final IndexLayer indexLayer;

	protected GitHubWebhookEventHandlerBase(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/** Handles the event with the given JSON payload. */
	public abstract void handle(@Language("JSON") String eventPayload)
			throws StorageException, JsonSerializationException;
}
