/*
 * Builds the single prompt for resolving a finding. It holds the instructions with the file's
 * path, the finding message, a line range for text-region locations, and the type name and
 * description if known. Next comes the file content with line numbers inside a fence, then the
 * required answer format. That format asks for exactly one fenced block, which
 * AiFindingResolutionEngine takes as the resolved file.
 */
package com.melnevo.index.ai.findings;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.resource.TokenElementInfo;

/** Generates the prompts that ask a chat model to resolve a finding. */
public enum EAiFindingResolutionPromptGenerator {

	/** Asks for the complete file with the finding resolved and nothing else changed. */
	DEFAULT;

	/** Returns the prompt for resolving the finding in the given file. */
	public String createPrompt(TrackedFinding finding, TokenElementInfo element,
			@Nullable FindingTypeDescription description) {
		StringBuilder prompt = new StringBuilder();
		prompt.append("You are an experienced software engineer. Resolve the following code quality finding in the ")
				.append("file '").append(element.getUniformPath()).append("' by changing the code as little as ")
				.append("possible. Keep the formatting and all code unrelated to the finding unchanged.\n\n");
		prompt.append("Finding: ").append(finding.getMessage()).append('\n');
		// Only a text-region location gives line numbers. For any other location the prompt has no
		// line hint.
		if (finding.getLocation() instanceof TextRegionLocation location) {
			prompt.append("Location: lines ").append(location.getRawStartLine()).append(" to ")
					.append(location.getRawEndLine()).append('\n');
		}
		if (description != null) {
			prompt.append("Finding type: ").append(description.getName()).append('\n');
			// An empty type description is left out, together with its heading.
			if (!StringUtils.isEmpty(description.getDescription())) {
				prompt.append("Description of the finding type:\n").append(description.getDescription()).append('\n');
			}
		}
		prompt.append("\nFile content (lines prefixed with their line numbers):\n```\n");
		List<String> lines = StringUtils.splitLinesAsList(element.getText());
		for (int i = 0; i < lines.size(); i++) {
			// Numbering starts at 1. For example, text "a\nb" is listed as "1: a" and "2: b".
			prompt.append(i + 1).append(": ").append(lines.get(i)).append('\n');
		}
		// The model is told to drop the line numbers because the engine returns the first fenced
		// block as the file content exactly as written.
		prompt.append("```\n\nAnswer with the complete resolved file content, without line numbers, in a single ")
				.append("code block delimited by ```, and nothing else.");
		return prompt.toString();
	}
}
