package com.melnevo.core.ai.reviewagent.model;

/** Options of review agent attachments, with their keys in the attachment options and their defaults. */
public enum EReviewAgentAttachmentOption {

	/** Whether the ticket attachment includes the metadata of the ticket (status, assignee, ...). */
	TICKET_INCLUDE_METADATA("includeMetadata", "false");

	private final String key;

	private final String defaultValue;

	EReviewAgentAttachmentOption(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/** Returns the key in the options of attachments. */
	public String getKey() {
		return key;
	}

	/** Returns the value of the option for the attachment (the default if it is not set). */
	public String resolve(ReviewAgentAttachment attachment) {
		return attachment.options().getOrDefault(key, defaultValue);
	}

	/** Returns the value of the option for the attachment as boolean. */
	public boolean resolveBoolean(ReviewAgentAttachment attachment) {
		return Boolean.parseBoolean(resolve(attachment).strip());
	}
}
