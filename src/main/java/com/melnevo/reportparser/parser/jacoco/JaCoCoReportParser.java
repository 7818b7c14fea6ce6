package com.melnevo.reportparser.parser.jacoco;

import com.melnevo.reportparser.parser.ICoverageReportParser;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses JaCoCo XML reports. The line coverage of each {@code sourcefile} element is recorded for the path built from
 * the enclosing {@code package} name and the file name (e.g. {@code org/example/Foo.java}). A line with missed and
 * covered instructions or branches is partially covered, one with only covered ones fully covered, one with nothing
 * covered not covered.
 */
public class JaCoCoReportParser implements ICoverageReportParser {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new JaCoCoHandler(coverageInfoRetriever));
		} catch (SAXException e) {
			throw new ReportParserException("Error parsing JaCoCo report. Beginning of report: '"
					+ StringUtils.truncateWithEllipsis(report, 200) + "' Error: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** Returns the coverage of a line from its missed and covered instruction and branch counts. */
	/* package */ static ELineCoverage getLineCoverage(int missedInstructions, int coveredInstructions,
			int missedBranches, int coveredBranches) {
		if (coveredInstructions == 0 && coveredBranches == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		if (missedInstructions > 0 || missedBranches > 0) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}

	/** SAX handler collecting the line coverage of the source files. */
	private static class JaCoCoHandler extends OfflineSaxHandlerBase {

		private final CoverageInfoRetriever retriever;

		/** The name of the current package (with slashes), {@code null} outside of packages. */
		private @Nullable String packageName;

		/** The coverage of the current source file, {@code null} outside of source files. */
		private @Nullable LineCoverageInfo currentFile;

		private JaCoCoHandler(CoverageInfoRetriever retriever) {
			this.retriever = retriever;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			switch (qName) {
			case "package" -> packageName = attributes.getValue("name");
			case "sourcefile" -> currentFile = retriever.getOrCreateLineCoverageInfo(
					buildPath(packageName, requireAttribute(attributes, "name", qName)));
			case "line" -> {
				if (currentFile != null) {
					int line = parseInt(requireAttribute(attributes, "nr", qName));
					currentFile.addLineCoverage(line, getLineCoverage(count(attributes, "mi"), count(attributes, "ci"),
							count(attributes, "mb"), count(attributes, "cb")));
				}
			}
			default -> {
				// other elements (sessions, classes, counters) carry no line coverage
			}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("sourcefile".equals(qName)) {
				currentFile = null;
			} else if ("package".equals(qName)) {
				packageName = null;
			}
		}

		private static String buildPath(@Nullable String packageName, String fileName) {
			if (StringUtils.isEmpty(packageName)) {
				return fileName;
			}
			return packageName + "/" + fileName;
		}

		private static String requireAttribute(Attributes attributes, String name, String element)
				throws SAXException {
			String value = attributes.getValue(name);
			if (value == null) {
				throw new SAXException("Missing attribute '" + name + "' of element '" + element + "'");
			}
			return value;
		}

		private static int count(Attributes attributes, String name) throws SAXException {
			String value = attributes.getValue(name);
			if (value == null) {
				return 0;
			}
			return parseInt(value);
		}

		private static int parseInt(String value) throws SAXException {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid number: " + value, e);
			}
		}
	}
}
