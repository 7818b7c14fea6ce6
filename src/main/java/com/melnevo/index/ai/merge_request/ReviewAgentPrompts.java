package com.melnevo.index.ai.merge_request;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.ai.reviewagent.model.ReviewRule;
import com.melnevo.index.ai.merge_request.content.ReviewContentException;
import com.melnevo.index.ai.merge_request.content.ReviewDataContext;
import com.melnevo.index.ai.reviewagent.ReviewAgentAttachmentResolver;
import com.melnevo.index.ai.reviewagent.ReviewAgentToolProvisioner;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Builds the system and user message for a single review agent LLM call.
 * <p>
 * For each review agent, the {@link #buildSystemMessage system message} is composed of three parts: the
 * agent-specific instructions (the agent's main task prompt plus any rule prompts), a tool-usage section describing
 * and governing the configured capabilities (omitted when the agent configures no tools), and generic rules for the
 * response format. The {@link #buildUserMessage user message} is the diff extended with any resolved attachments.
 * </p>
 */
@NullMarked
final class ReviewAgentPrompts {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Blank line between sections and paragraphs so the model sees them as distinct blocks.
	 */
	private static final String SECTION_SEPARATOR = "\n\n";

	private static final String AVAILABLE_TOOLS_HEADING = "Available tools:";

	private static final String TOOL_USAGE_HEADING = "Tool usage:";

	/**
	 * Only added when the agent configures tools; without tools these instructions would refer to
	 * capabilities that are absent.
	 */
	private static final String GENERAL_TOOL_USAGE_INSTRUCTION = "Verify a suspected finding against the actual code rather than speculating, and do not report a finding " +
			"you could have refuted by reading the relevant file. Only explore when it affects your judgment; " +
			"do not browse gratuitously. If you intend to call multiple tools and there are no dependencies " +
			"between the calls, make all of the independent calls in the same turn.";

	/**
	 * Formatted with the same limit the engine enforces, so the prompt states exactly the turn
	 * count at which the forced finish arrives.
	 */
	private static final String LLM_REQUEST_BUDGET_INSTRUCTION =
			"At most %d assistant turns are available for this review. A turn is one reply from you, no matter " +
					"how many tool calls it contains, so batching costs you no extra turns. " +
					"This is a ceiling, not a target. Most reviews require far fewer turns. Once your findings are " +
					"sufficiently verified, respond immediately rather than using additional turns. If you reach " +
					"the limit, you will be asked to answer immediately with the findings you have verified, and " +
					"nothing you have found so far is lost, so pursue your strongest candidates first.";

	/**
	 * Sent once an agent has used up its LLM request budget, asking it to answer with the findings verified so far.
	 */
	private static final String FORCED_FINISH_INSTRUCTION =
			"You have used up your budget of %d assistant turns. Stop investigating and answer now with the " +
					"JSON object described in the system message. Do not call any more tools. Report the findings " +
					"you have already verified against the code, and leave out the ones you could not verify.";

	/**
	 * Always last in the system message, so agent instructions cannot be followed by anything that
	 * overrides the response format.
	 */
	private static final String OUTPUT_RULES = """
			Output rules:
			- Every finding MUST reference a specific file and line range from the provided code.
			- Each diff line is annotated with its line number in the format "42: +code" or "42:  code". Line numbers may be padded with leading spaces for alignment (for example, " 5: +code"). Removed lines ("-") have no line number. Use the annotated line numbers directly for "startLine" and "endLine" -- do not count lines yourself.
			- Line numbers refer to the new version of the file.
			- "severity" must be either "major" or "minor".
			- "summaryComment" MUST always be present and non-empty. Use it to summarize your overall impression of the merge request: the general quality of the changes, the main categories of findings you reported, and anything that stands out. Keep it concise. Write it even when there are no findings.
			- If you have no findings, still provide a "summaryComment" summary and return the findings as an empty array.
			- "description" and "summaryComment" support Markdown.
			- The reader does not know this agent's review configuration, so never refer to a review rule by its number, code or name in "description" or "summaryComment".""";

	private ReviewAgentPrompts() {
	}

	/**
	 * Builds the system message: the agent-specific review instructions, an optional tool-usage section, then the
	 * generic output rules.
	 *
	 * @param maxLlmRequests the per-agent LLM request budget, so the tool-usage section can state the exact limit the
	 *                       agent will run into.
	 */
	public static String buildSystemMessage(ReviewAgent agent, int maxLlmRequests) {
		List<String> sections = new ArrayList<>();
		sections.add(buildReviewInstructions(agent));
		// An empty list means the agent has no tools, and both tool sections are skipped together.
		List<String> toolInstructions = ReviewAgentToolProvisioner.toolUsageInstructions(agent.getTools());
		if (!toolInstructions.isEmpty()) {
			sections.add(withHeading(AVAILABLE_TOOLS_HEADING, toolInstructions));
			sections.add(withHeading(TOOL_USAGE_HEADING, List.of(GENERAL_TOOL_USAGE_INSTRUCTION,
					LLM_REQUEST_BUDGET_INSTRUCTION.formatted(maxLlmRequests))));
		}
		sections.add(OUTPUT_RULES);
		// Section order is fixed: instructions, available tools, tool usage, then output rules.
		return String.join(SECTION_SEPARATOR, sections);
	}

	/**
	 * Builds the instruction sent once the agent has used up its LLM request budget, asking it to answer with the
	 * findings gathered so far.
	 */
	static String forcedFinishInstruction(int maxLlmRequests) {
		return FORCED_FINISH_INSTRUCTION.formatted(maxLlmRequests);
	}

	/** Renders a heading followed by its paragraphs as a single section. */
	private static String withHeading(String heading, List<String> paragraphs) {
		// The heading sits on the line directly above the first paragraph, with blank lines only
		// between paragraphs.
		return heading + "\n" + String.join(SECTION_SEPARATOR, paragraphs);
	}

	/**
	 * Builds the user message: the given diff extended with the resolved attachments selected by the review agent.
	 */
	static String buildUserMessage(String diff, ReviewAgent agent, ReviewDataContext context) {
		List<String> messageParts = new ArrayList<>();
		// The diff always comes first; attachments follow it, and with no attachments the message
		// is just the diff.
		messageParts.add(diff);
		messageParts.addAll(resolveAttachments(agent, context));
		return String.join(SECTION_SEPARATOR, messageParts);
	}

	/** The agent's main task prompt followed by its review rules as a numbered checklist. */
	private static String buildReviewInstructions(ReviewAgent agent) {
		StringBuilder builder = new StringBuilder(agent.getMainPrompt());
		List<ReviewRule> rules = agent.getReviewRules();
		if (!rules.isEmpty()) {
			builder.append("\n\nReview rules:");
			for (int i = 0; i < rules.size(); i++) {
				// Rules are numbered from 1 in list order; the output rules forbid the model from
				// citing these numbers.
				builder.append("\n").append(i + 1).append(". ").append(rules.get(i).prompt());
			}
		}
		return builder.toString();
	}

	private static List<String> resolveAttachments(ReviewAgent agent, ReviewDataContext context) {
		try {
			return ReviewAgentAttachmentResolver.resolve(agent.getAttachments(), context);
		} catch (ReviewContentException e) {
			LOGGER.warn("Failed to resolve attachments for review agent '{}'. Continuing without attachments.",
					agent.getName(), e);
			return List.of();
		}
	}
}
