package com.melnevo.ide.commons.util.markdown;

import org.commonmark.node.Node;
import org.commonmark.node.Visitor;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/** Parses and renders the markdown of finding messages. */
public class MarkdownUtils {

	private static final Parser PARSER = Parser.builder().build();

	/** Renders the markdown into HTML; raw HTML in the markdown is escaped. */
	public static String renderToHtml(String markdown) {
		return HtmlRenderer.builder().escapeHtml(true).build().render(PARSER.parse(markdown));
	}

	/** Parses the markdown and lets the visitor walk its document. */
	public static void visitMarkdown(String markdown, Visitor visitor) {
		Node document = PARSER.parse(markdown);
		document.accept(visitor);
	}
}
