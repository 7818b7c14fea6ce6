package com.melnevo.index.ai.reviewagent;

import com.melnevo.core.ai.reviewagent.model.EReviewAgentAttachmentOption;
import com.melnevo.core.ai.reviewagent.model.ReviewAgentAttachment;
import com.melnevo.index.ai.merge_request.content.EReviewContentType;
import com.melnevo.index.ai.merge_request.content.ReviewContentException;
import com.melnevo.index.ai.merge_request.content.ReviewDataContext;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Resolves a review agent's configured attachment sources against a
 * {@link ReviewDataContext} into labeled content blocks for the review user
 * prompt.
 */
@NullMarked
public final class ReviewAgentAttachmentResolver {

	private ReviewAgentAttachmentResolver() {
	}

	/**
	 * Resolves each attachment source to a labeled content block that can be
	 * appended to the review user prompt. Attachments that resolve to blank
	 * content are skipped to avoid contributing empty blocks to the prompt.
	 *
	 * @param attachments the sources to resolve, in configured order
	 * @param context     the data scope providing the actual content
	 * @return one "##-headed" content block per non-blank attachment, in order
	 */
	public static List<String> resolve(List<ReviewAgentAttachment> attachments, ReviewDataContext context)
			throws ReviewContentException {
		List<String> blocks = new ArrayList<>();
		for (ReviewAgentAttachment attachment : attachments) {
			String content = resolveContent(attachment, context);
			// A blank result means the data scope has nothing for this source, so no empty heading
			// is emitted; the remaining blocks keep their configured order.
			if (!content.isBlank()) {
				// Each block starts with a level-two heading named after the attachment, for
				// example "## Ticket" followed by a blank line and then the content.
				blocks.add("## " + attachment.name() + "\n\n" + content);
			}
		}
		return blocks;
	}

	private static String resolveContent(ReviewAgentAttachment attachment, ReviewDataContext context)
			throws ReviewContentException {
		// The switch has no default branch, so adding a new attachment type fails compilation here
		// until it is mapped to a content provider.
		return switch (attachment.type()) {
			case TICKET_ISSUE_INFO -> resolveTicketIssueInfo(attachment, context);
			case MERGE_REQUEST_INFO -> provide(EReviewContentType.MERGE_REQUEST_TITLE, context);
			case AGENT_INSTRUCTION_FILES -> provide(EReviewContentType.AGENT_INSTRUCTIONS, context);
		};
	}

	/** Composes the ticket attachment: title and description, plus metadata when opted in. */
	private static String resolveTicketIssueInfo(ReviewAgentAttachment attachment, ReviewDataContext context)
			throws ReviewContentException {
		// Title and description are always joined by a blank line, even when one of them is empty,
		// so the ticket block keeps a fixed layout.
		String content = provide(EReviewContentType.ISSUE_TITLE, context) + "\n\n"
				+ provide(EReviewContentType.ISSUE_DESCRIPTION, context);
		String metadata = resolveIssueMetadata(attachment, context);
		// The metadata is appended only when it is non-empty, which avoids trailing blank lines
		// when the agent did not opt in.
		if (metadata.isEmpty()) {
			return content;
		}
		return content + "\n\n" + metadata;
	}

	/** Returns the metadata block, or empty when the agent did not opt in. */
	private static String resolveIssueMetadata(ReviewAgentAttachment attachment, ReviewDataContext context)
			throws ReviewContentException {
		if (!EReviewAgentAttachmentOption.TICKET_INCLUDE_METADATA.resolveBoolean(attachment)) {
			return "";
		}
		return provide(EReviewContentType.ISSUE_METADATA, context);
	}

	private static String provide(EReviewContentType contentType, ReviewDataContext context)
			throws ReviewContentException {
		return contentType.getProvider().provide(context);
	}
}
