package com.melnevo.core.ai.applef7e;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The API a model service offers (the protocol the models are accessed with). */
@ExportToTypeScript
public enum ELlmApiType {

	/** The OpenAI API (chat completions, embeddings). */
	OPENAI,

	/** The Anthropic messages API. */
	ANTHROPIC,

	/** The Gemini API. */
	GEMINI
}
