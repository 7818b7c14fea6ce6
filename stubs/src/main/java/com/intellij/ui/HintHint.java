// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import com.intellij.openapi.editor.Editor;

import java.awt.Point;

/** Stand-in: where a hint is shown in an editor. */
public record HintHint(Editor editor, Point point) {
}
