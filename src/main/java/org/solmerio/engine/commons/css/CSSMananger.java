package org.solmerio.engine.commons.css;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the CSS classes used by generated HTML: each distinct declaration block (e.g.
 * {@code "color: red; font-weight: bold"}) gets a class name, and all of them can be written as one style sheet.
 * Thread-safe.
 */
public final class CSSMananger {

	/** The shared instance. */
	private static final CSSMananger INSTANCE = new CSSMananger();

	/** The class names by declaration block, in registration order. */
	private final Map<String, String> classNames = new LinkedHashMap<>();

	/** Returns the shared instance. */
	public static CSSMananger getInstance() {
		return INSTANCE;
	}

	/** Returns the class name of the declaration block, registering it if new. */
	public synchronized String getCSSClassName(String declarations) {
		return classNames.computeIfAbsent(declarations.trim(), block -> "css" + classNames.size());
	}

	/** Returns the style sheet with all registered classes. */
	public synchronized String toStyleSheet() {
		StringBuilder builder = new StringBuilder();
		classNames.forEach((declarations, className) -> builder.append('.').append(className).append(" { ")
				.append(declarations).append(" }\n"));
		return builder.toString();
	}
}
