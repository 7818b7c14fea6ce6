// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.markup.ActiveGutterRenderer;
import com.intellij.openapi.editor.markup.LineMarkerRenderer;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Key;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Stand-in: a Swing text editor of a document, with a gutter that paints the line markers of its highlighters and
 * passes clicks on them to their renderers.
 */
public class EditorEx implements Editor {

	private static final int GUTTER_WIDTH = 12;

	private final Document document;
	private final EditorKind editorKind;
	private final JTextArea textArea;
	private final JComponent gutter;
	private final MarkupModel markupModel;
	private final JPanel component = new JPanel(new BorderLayout());
	private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

	/** Constructor. */
	public EditorEx(Document document, EditorKind editorKind) {
		this.document = document;
		this.editorKind = editorKind;
		// The text area copies the document's text only here, and its own edits are written back.
		// Later changes made to the document are not shown, unlike an IntelliJ editor, which
		// follows its document.
		textArea = new JTextArea(document.getText());
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				document.setText(textArea.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				document.setText(textArea.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				document.setText(textArea.getText());
			}
		});
		gutter = new JComponent() {
			@Override
			protected void paintComponent(Graphics graphics) {
				forEachMarker((renderer, rectangle) -> renderer.paint(EditorEx.this, graphics, rectangle));
			}

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(GUTTER_WIDTH, textArea.getPreferredSize().height);
			}
		};
		gutter.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				forEachMarker((renderer, rectangle) -> {
					if (renderer instanceof ActiveGutterRenderer active && active.canDoAction(event)) {
						active.doAction(EditorEx.this, event);
					}
				});
			}
		});
		markupModel = new MarkupModel(gutter::repaint);
		JPanel content = new JPanel(new BorderLayout());
		content.add(gutter, BorderLayout.WEST);
		content.add(textArea, BorderLayout.CENTER);
		component.add(new JScrollPane(content), BorderLayout.CENTER);
	}

	private void forEachMarker(java.util.function.BiConsumer<LineMarkerRenderer, Rectangle> consumer) {
		int lineHeight = textArea.getFontMetrics(textArea.getFont()).getHeight();
		for (RangeHighlighter highlighter : markupModel.getAllHighlighters()) {
			if (highlighter.getLineMarkerRenderer() != null) {
				int line = document.getLineNumber(highlighter.getStartOffset());
				consumer.accept(highlighter.getLineMarkerRenderer(),
						new Rectangle(GUTTER_WIDTH / 2, line * lineHeight, GUTTER_WIDTH / 2, lineHeight));
			}
		}
	}

	@Override
	public Document getDocument() {
		return document;
	}

	/** Returns the kind of editor. */
	public EditorKind getEditorKind() {
		return editorKind;
	}

	/** Returns the gutter. */
	public JComponent getGutterComponentEx() {
		return gutter;
	}

	/** Returns the highlighters. */
	public MarkupModel getMarkupModel() {
		return markupModel;
	}

	/** Stores user data. */
	public <T> void putUserData(Key<T> key, T value) {
		// A null value throws here, because ConcurrentHashMap refuses nulls. IntelliJ's user data
		// holders instead take null as removing the key.
		userData.put(key, value);
	}

	/** Returns the user data, or null. */
	@SuppressWarnings("unchecked")
	public <T> T getUserData(Key<T> key) {
		return (T) userData.get(key);
	}

	/** Returns the Swing component of the editor. */
	public JComponent getComponent() {
		return component;
	}
}
