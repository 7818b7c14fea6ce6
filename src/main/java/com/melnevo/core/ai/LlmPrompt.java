package com.melnevo.core.ai;

import java.util.List;

/** A prompt for a language model: the text and textual attachments sent along with it. */
public record LlmPrompt(String text, List<String> attachments) {

	/** Constructor. */
	public LlmPrompt {
		attachments = List.copyOf(attachments);
	}

	/** Creates a prompt without attachments. */
	public static LlmPrompt of(String text) {
		return new LlmPrompt(text, List.of());
	}
}
