package com.melnevo.index.ai.findings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.index.resource.TokenElementInfo;

import dev.langchain4j.model.chat.ChatModel;

/** Asks a chat model to propose a resolution of a finding, i.e. the content of its file with the finding fixed. */
public class AiFindingResolutionEngine {

	/** A code block of the answer; the optional language name after the opening fence is not part of the code. */
	private static final Pattern CODE_BLOCK = Pattern.compile("```[^\\n]*\\n(.*?)\\n?```", Pattern.DOTALL);

	private final ChatModel chatModel;

	private final EAiFindingResolutionPromptGenerator promptGenerator;

	/** Constructor. */
	public AiFindingResolutionEngine(ChatModel chatModel, EAiFindingResolutionPromptGenerator promptGenerator) {
		this.chatModel = chatModel;
		this.promptGenerator = promptGenerator;
	}

	/**
	 * Returns the content of the finding's file with the finding resolved.
	 *
	 * @throws FindingResolutionException if the answer of the model contains no code
	 */
	public String suggestResolution(TrackedFinding finding, TokenElementInfo element,
			@Nullable FindingTypeDescription description) throws FindingResolutionException {
		String answer = chatModel.chat(promptGenerator.createPrompt(finding, element, description));
		Matcher matcher = CODE_BLOCK.matcher(answer);
		if (!matcher.find()) {
			throw new FindingResolutionException("The AI answer contains no resolved code.");
		}
		return matcher.group(1);
	}
}
