// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/** Stand-in: how highlighted text looks. */
public record TextAttributes(Color foregroundColor, Color backgroundColor) {
}
