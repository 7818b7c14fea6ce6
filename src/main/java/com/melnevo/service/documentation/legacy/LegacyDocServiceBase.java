package com.melnevo.service.documentation.legacy;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.versioning.LegacyApi;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Base class for the services generating HTML pages.
 */
@LegacyApi
public abstract class LegacyDocServiceBase extends ApiBase {

	/** Generates the HTML. */
	protected final String generateHtml() {
		StringWriter stringWriter = new StringWriter();
		// The page is built in memory and returned as a string, so closing the writer only flushes
		// into the StringWriter.
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		writer.addStdHeader();
		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.HEAD);
		// The head is written before the body, and subclasses supply only the title and body
		// content while this class controls the overall structure.
		addHead(writer);
		writer.closeElement(EHTMLElement.HEAD);
		writer.openElement(EHTMLElement.BODY);
		addBody(writer);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		writer.close();

		return stringWriter.toString();
	}

	/** Inserts the head element. */
	private void addHead(HTMLWriter writer) {
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");

		writer.addClosedTextElement(EHTMLElement.TITLE, getTitle());

		insertSolmeRioDocStyles(writer);
	}

	/**
	 * Inserts the styles that we apply.
	 */
	private static void insertSolmeRioDocStyles(HTMLWriter writer) {
		writer.openElement(EHTMLElement.STYLE);
		// The stylesheet is loaded from a class-path resource next to this class on every request
		// and embedded inline.
		writer.addText(Resource.of(LegacyDocServiceBase.class, "legacydoc.css").getContentAsRawString());
		writer.closeElement(EHTMLElement.STYLE);
	}

	/**
	 * Returns the string to be displayed in <code>title</code> element of the
	 * resulting page.
	 */
	protected abstract String getTitle();

	/** Adds the document body elements. */
	protected abstract void addBody(HTMLWriter writer);

}
