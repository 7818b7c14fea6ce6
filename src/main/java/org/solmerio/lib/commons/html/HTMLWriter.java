package org.solmerio.lib.commons.html;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;

import org.solmerio.engine.commons.css.CSSMananger;

/**
 * Writes HTML to a print writer. Attributes are given as alternating {@link EHTMLAttribute}s and values; text and
 * attribute values are escaped. Unless line breaks are suppressed, each element starts on a new line.
 */
public class HTMLWriter {

	/** The target. */
	private final PrintWriter writer;

	/** The elements opened but not yet closed. */
	private final Deque<EHTMLElement> openElements = new ArrayDeque<>();

	/** Whether no line breaks are added between elements. */
	private boolean suppressLineBreaks;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Constructor for pages styled by the CSS manager's style sheet, which the page links itself. */
	public HTMLWriter(PrintWriter writer, CSSMananger cssManager) {
		this(writer);
	}

	/** Sets whether line breaks between elements are suppressed. */
	public void setSuppressLineBreaks(boolean suppressLineBreaks) {
		this.suppressLineBreaks = suppressLineBreaks;
	}

	/** Writes the XML declaration and the XHTML document type. */
	public void addStdHeader() {
		writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		addLineBreak();
		writer.print("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		addLineBreak();
	}

	/** Writes the HTML5 document type. */
	public void addHTML5Doctype() {
		writer.print("<!DOCTYPE html>");
		addLineBreak();
	}

	/** Opens the element with the attributes (alternating {@link EHTMLAttribute}s and values). */
	public void openElement(EHTMLElement element, Object... attributes) {
		writeStartTag(element, attributes);
		openElements.push(element);
	}

	/**
	 * Closes the element, which must be the last one opened.
	 *
	 * @throws IllegalStateException
	 *             if it is not.
	 */
	public void closeElement(EHTMLElement element) {
		if (openElements.isEmpty() || openElements.peek() != element) {
			throw new IllegalStateException("Cannot close " + element + ", open elements are " + openElements);
		}
		openElements.pop();
		writer.print("</" + element.getName() + ">");
		addLineBreak();
	}

	/** Writes the element with the attributes and without content. */
	public void addClosedElement(EHTMLElement element, Object... attributes) {
		writeStartTag(element, attributes);
		if (!element.isVoid()) {
			writer.print("</" + element.getName() + ">");
		}
		addLineBreak();
	}

	/** Writes the element with the attributes and the (escaped) text as content. */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributes) {
		writeStartTag(element, attributes);
		addText(text);
		writer.print("</" + element.getName() + ">");
		addLineBreak();
	}

	/** Writes a script element loading the JavaScript file. */
	public void addExternalJavaScript(String url) {
		addClosedTextElement(EHTMLElement.SCRIPT, "", EHTMLAttribute.TYPE, "text/javascript", EHTMLAttribute.SRC,
				url);
	}

	/** Writes the text, escaping characters with a meaning in HTML. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Writes the string as it is. */
	public void addRawString(String html) {
		writer.print(html);
	}

	/** Writes a line break, even if line breaks are suppressed. */
	public void addRawNewLine() {
		writer.println();
	}

	/**
	 * Flushes and closes the target.
	 *
	 * @throws IllegalStateException
	 *             if elements are still open.
	 */
	public void close() {
		if (!openElements.isEmpty()) {
			throw new IllegalStateException("Elements still open: " + openElements);
		}
		writer.close();
	}

	private void writeStartTag(EHTMLElement element, Object[] attributes) {
		if (attributes.length % 2 != 0) {
			throw new IllegalArgumentException("Attributes must be given as pairs of attribute and value");
		}
		StringBuilder tag = new StringBuilder("<").append(element.getName());
		for (int i = 0; i < attributes.length; i += 2) {
			EHTMLAttribute attribute = (EHTMLAttribute) attributes[i];
			tag.append(' ').append(attribute.getName()).append("=\"").append(escape(String.valueOf(attributes[i + 1])))
					.append('"');
		}
		if (element.isVoid()) {
			tag.append(" /");
		}
		writer.print(tag.append('>'));
	}

	private void addLineBreak() {
		if (!suppressLineBreaks) {
			writer.println();
		}
	}

	/** Escapes the characters with a meaning in HTML. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
