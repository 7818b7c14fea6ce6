// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;

import java.awt.Point;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/** Stand-in: shows hints in popups over editors and keeps their hide flags. */
public class HintManagerImpl extends HintManager {

	private static final HintManagerImpl INSTANCE = new HintManagerImpl();

	private final Map<LightweightHint, Integer> shownHints = new ConcurrentHashMap<>();

	/** Returns the hint manager. */
	public static HintManagerImpl getInstanceImpl() {
		return INSTANCE;
	}

	/**
	 * Shows the hint at the point, given in the coordinates of the editor's layered pane. A hint that hides by other
	 * hints first hides those. Editors that are not shown get no hint.
	 */
	public void showEditorHint(LightweightHint hint, Editor editor, Point point, int flags, int timeout,
			boolean reviveOnEditorChange, HintHint hintInfo) {
		if (!(editor instanceof EditorEx editorEx) || !editorEx.getComponent().isShowing()) {
			return;
		}
		if ((flags & HIDE_BY_OTHER_HINT) != 0) {
			hideHints(HIDE_BY_OTHER_HINT, false, false);
		}
		JRootPane rootPane = SwingUtilities.getRootPane(editorEx.getComponent());
		Point screenPoint = new Point(point);
		SwingUtilities.convertPointToScreen(screenPoint, rootPane.getLayeredPane());
		hint.show(editorEx.getComponent(), screenPoint.x, screenPoint.y);
		shownHints.put(hint, flags);
	}

	@Override
	public boolean hasShownHintsThatWillHideByOtherHint(boolean onlyShownInEditor) {
		return shownHints.values().stream().anyMatch(flags -> (flags & HIDE_BY_OTHER_HINT) != 0);
	}

	@Override
	public void hideHints(int mask, boolean onlyOne, boolean editorChanged) {
		for (Map.Entry<LightweightHint, Integer> entry : shownHints.entrySet()) {
			if ((entry.getValue() & mask) != 0) {
				entry.getKey().hide();
				shownHints.remove(entry.getKey());
				if (onlyOne) {
					return;
				}
			}
		}
	}
}
