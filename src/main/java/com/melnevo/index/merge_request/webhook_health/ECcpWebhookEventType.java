package com.melnevo.index.merge_request.webhook_health;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The kinds of webhook events of code collaboration platforms Melnevo distinguishes. */
@IndexValueClass
public enum ECcpWebhookEventType {

	/** Commits were pushed. */
	PUSH_EVENT,

	/** A merge request was created or changed. */
	MERGE_REQUEST_EVENT,

	/** Any event Melnevo does not process. */
	UNSUPPORTED_EVENT
}
