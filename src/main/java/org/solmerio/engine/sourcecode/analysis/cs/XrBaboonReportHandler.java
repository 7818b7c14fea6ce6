package org.solmerio.engine.sourcecode.analysis.cs;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML coverage reports of XR.Baboon (C# on Mono) into a {@link CoverageInfoRetriever}. The source file
 * is given by a {@code file}, {@code source}, {@code filename} or {@code path} attribute of an element (it applies
 * to the nested elements); {@code line} or {@code seqpnt} elements give a line (attribute {@code line} or
 * {@code sl}) and its hit count (attribute {@code hits}, {@code count}, {@code visitcount} or {@code vc}).
 */
public class XrBaboonReportHandler extends DefaultHandler {

	/** The names of attributes holding the source file. */
	private static final String[] FILE_ATTRIBUTES = { "file", "source", "filename", "path" };

	/** The names of attributes holding the line. */
	private static final String[] LINE_ATTRIBUTES = { "line", "sl", "startline" };

	/** The names of attributes holding the hit count. */
	private static final String[] HIT_ATTRIBUTES = { "hits", "count", "visitcount", "vc" };

	/** The retriever that receives the coverage. */
	private final CoverageInfoRetriever retriever;

	/** The source files of the open elements (empty where none is known). */
	private final Deque<String> fileStack = new ArrayDeque<>();

	/** Constructor. */
	public XrBaboonReportHandler(CoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/**
	 * Parses the report and adds its coverage to the retriever.
	 *
	 * @throws IllegalArgumentException
	 *             if the report is no well-formed XML
	 */
	public void handleReport(String report) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(report)), this);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new IllegalArgumentException("Invalid XR.Baboon coverage report: " + e.getMessage(), e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String file = getAttribute(attributes, FILE_ATTRIBUTES);
		if (file == null) {
			fileStack.push(fileStack.isEmpty() ? "" : fileStack.peek());
		} else {
			fileStack.push(UniformPathUtils.normalizeAllSeparators(file));
		}
		String element = qName.toLowerCase(Locale.ROOT);
		if (!element.equals("line") && !element.equals("seqpnt")) {
			return;
		}
		String currentFile = fileStack.peek();
		String line = getAttribute(attributes, LINE_ATTRIBUTES);
		if (currentFile.isEmpty() || line == null) {
			return;
		}
		String hits = getAttribute(attributes, HIT_ATTRIBUTES);
		try {
			int lineNumber = Integer.parseInt(line.trim());
			boolean covered = hits != null && Long.parseLong(hits.trim()) > 0;
			if (lineNumber > 0) {
				retriever.getOrCreateLineCoverageInfo(currentFile).addLineCoverage(lineNumber,
						covered ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid line or hit count in element " + qName + " of " + currentFile,
					e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		fileStack.pop();
	}

	/** Returns the value of the first of the attributes (compared ignoring case) that is present. */
	private static @Nullable String getAttribute(Attributes attributes, String[] names) {
		for (String name : names) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equalsIgnoreCase(name)) {
					return attributes.getValue(i);
				}
			}
		}
		return null;
	}
}
