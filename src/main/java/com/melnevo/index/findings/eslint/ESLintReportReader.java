package com.melnevo.index.findings.eslint;

import java.io.IOException;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.ESLintConfiguration;
import com.melnevo.index.findings.FindingReportAnalyzerBase;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Reads ESLint reports in the checkstyle format, e.g.
 *
 * <pre>
 * &lt;checkstyle&gt;&lt;file name="src/a.js"&gt;
 *   &lt;error line="3" column="5" severity="error" message="Unexpected var. (no-var)" source="eslint.rules.no-var"/&gt;
 * &lt;/file&gt;&lt;/checkstyle&gt;
 * </pre>
 *
 * The findings only have lines; their offsets are filled in from the file content later.
 */
public class ESLintReportReader extends FindingReportAnalyzerBase {

	/** Prefix of the rule ids in the "source" attribute. */
	private static final String RULE_SOURCE_PREFIX = "eslint.rules.";

	/** Matches the rule id ESLint appends to messages, e.g. " (no-var)". */
	private static final Pattern TRAILING_RULE_ID = Pattern.compile("\\s*\\([\\w@/\\-]+\\)$");

	public ESLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	/** Parses the report into findings by uniform path. Errors without a rule (e.g. parse errors) are skipped. */
	public ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		if (StringUtils.isEmpty(report) || StringUtils.isEmpty(report.trim())) {
			return findings;
		}
		Document document;
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(report.trim()));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not parse the ESLint report: " + e.getMessage(), e);
		}
		try {
			for (Element file : XMLUtils.getNamedChildren(document.getDocumentElement(), "file")) {
				String uniformPath = resolveUniformPath(file.getAttribute("name"));
				if (uniformPath == null) {
					continue;
				}
				for (Element error : XMLUtils.getNamedChildren(file, "error")) {
					String source = error.getAttribute("source");
					if (StringUtils.isEmpty(source)) {
						continue;
					}
					String ruleId = StringUtils.stripPrefix(source, RULE_SOURCE_PREFIX);
					int line = Math.max(1, parseInt(error.getAttribute("line")));
					String message = TRAILING_RULE_ID.matcher(error.getAttribute("message").trim()).replaceFirst("");
					IndexFinding finding = new IndexFinding(ruleId, ESLintConfiguration.ES_LINT_FINDING_CATEGORY,
							message, new TextRegionLocation(uniformPath, -1, -1, line, line));
					IndexFindingUtils.setGuidelineMapping(finding, ruleId, ELanguage.JAVASCRIPT);
					findings.add(uniformPath, finding);
				}
			}
		} catch (StorageException e) {
			throw new SolmeRioException("Could not resolve the paths of the ESLint report.", e);
		}
		return findings;
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
