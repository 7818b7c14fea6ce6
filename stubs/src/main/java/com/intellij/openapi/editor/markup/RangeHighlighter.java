// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: a highlighted range of a document, with user data and an optional gutter marker. */
public class RangeHighlighter {

	private final int startOffset;
	private final int endOffset;
	private final int layer;
	private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
	private volatile LineMarkerRenderer lineMarkerRenderer;

	/** Constructor. */
	RangeHighlighter(int startOffset, int endOffset, int layer) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.layer = layer;
	}

	/** Returns the start of the range. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end of the range. */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the layer. */
	public int getLayer() {
		return layer;
	}

	/** Stores user data; null removes it. */
	public <T> void putUserData(Key<T> key, T value) {
		if (value == null) {
			userData.remove(key);
		} else {
			userData.put(key, value);
		}
	}

	/** Returns the user data, or null. */
	@SuppressWarnings("unchecked")
	public <T> T getUserData(Key<T> key) {
		return (T) userData.get(key);
	}

	/** Returns the gutter marker, or null. */
	public LineMarkerRenderer getLineMarkerRenderer() {
		return lineMarkerRenderer;
	}

	/** Sets the gutter marker. */
	public void setLineMarkerRenderer(LineMarkerRenderer lineMarkerRenderer) {
		this.lineMarkerRenderer = lineMarkerRenderer;
	}
}
