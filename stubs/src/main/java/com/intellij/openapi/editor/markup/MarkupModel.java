// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.markup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: the highlighters of an editor. */
public class MarkupModel {

	private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();
	private final Runnable changeListener;

	/** Constructor; the listener is called after each change. */
	public MarkupModel(Runnable changeListener) {
		this.changeListener = changeListener;
	}

	/** Returns all highlighters. */
	public RangeHighlighter[] getAllHighlighters() {
		return highlighters.toArray(new RangeHighlighter[0]);
	}

	/** Adds a highlighter of the range. */
	public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
			TextAttributes textAttributes, HighlighterTargetArea targetArea) {
		RangeHighlighter highlighter = new RangeHighlighter(startOffset, endOffset, layer);
		highlighters.add(highlighter);
		changeListener.run();
		return highlighter;
	}

	/** Removes the highlighter. */
	public void removeHighlighter(RangeHighlighter highlighter) {
		highlighters.remove(highlighter);
		changeListener.run();
	}
}
