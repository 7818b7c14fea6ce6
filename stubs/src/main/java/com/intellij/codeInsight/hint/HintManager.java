// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.codeInsight.hint;

/** Stand-in: shows and hides hints. */
public abstract class HintManager {

	/** Hide the hint on any key. */
	public static final int HIDE_BY_ANY_KEY = 0x01;

	/** Hide the hint when the text changes. */
	public static final int HIDE_BY_TEXT_CHANGE = 0x02;

	/** Hide the hint when another hint is shown. */
	public static final int HIDE_BY_OTHER_HINT = 0x04;

	/** Hide the hint on scrolling. */
	public static final int HIDE_BY_SCROLLING = 0x08;

	/** Returns the hint manager. */
	public static HintManager getInstance() {
		return HintManagerImpl.getInstanceImpl();
	}

	/** Returns whether a hint that hides when another is shown is showing. */
	public abstract boolean hasShownHintsThatWillHideByOtherHint(boolean onlyShownInEditor);

	/** Hides the shown hints with one of the flags of the mask (only the first if asked). */
	public abstract void hideHints(int mask, boolean onlyOne, boolean editorChanged);
}
