package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Payload for the accessibility declaration page, serialized to JSON; its only field is the custom
 * CSS URL.
 */
public class DeclarationOfAccessibilityContext {

	/** An URL pointing to a custom CSS file, or null if not configured. */
	@JsonProperty
	private final @Nullable String customCss;

	public DeclarationOfAccessibilityContext(@Nullable String customCss) {
		this.customCss = customCss;
	}
}
