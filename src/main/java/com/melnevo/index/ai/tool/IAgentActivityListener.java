package com.melnevo.index.ai.tool;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Receives what the agent is currently doing so a UI can show live activity and the agent's reasoning while it
 * works. Independent of {@link IAiProgressListener}, which carries coarse stage headlines.
 */
@NullMarked
public interface IAgentActivityListener {

	/** Called when the model is asked to decide its next step. */
	void thinking();

	/** Called with a thought the model produced. */
	void thought(String text);

	/** Called once the model has decided which tools to call, with descriptions of the tool calls. */
	void usingTools(List<String> toolDescriptions);
}
