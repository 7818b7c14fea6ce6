/*
 * Holds a Roslyn message's text plus optional markdown and arguments; toString yields only the
 * text, so a printed or concatenated message shows its plain text and never the markdown or
 * arguments.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Messages can either be a simple string or an object. */
public class RoslynMessage {
	@JsonProperty
	private String text;

	@JsonProperty
	private @Nullable String markdown;

	@JsonProperty
	private @Nullable List<String> arguments;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@SuppressWarnings("unused")
	public @Nullable String getMarkdown() {
		return markdown;
	}

	@SuppressWarnings("unused")
	public void setMarkdown(@Nullable String markdown) {
		this.markdown = markdown;
	}

	@SuppressWarnings("unused")
	public @Nullable List<String> getArguments() {
		return arguments;
	}

	@SuppressWarnings("unused")
	public void setArguments(@Nullable List<String> arguments) {
		this.arguments = arguments;
	}

	@Override
	public String toString() {
		// Null when the message was read from an object without a text field.
		return text;
	}
}
