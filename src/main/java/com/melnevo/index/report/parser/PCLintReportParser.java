/*
 * Reads a PC-Lint XML report, or a FlexeLint one recognised by a "<results>" substring, into a
 * list of messages during parsing, and turns those messages into findings in collectFindings.
 * FlexeLint issues are converted to the same Message shape, so collectFindings handles both
 * formats alike. Parsing must come first, since collectFindings reads the report field that
 * parsing sets.
 */
package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/**
 * The PC-Lint report parser produces line- and file-based findings from Lint XML reports. File-based findings span
 * the whole file and are created for check identifiers in {@link #ENTIRE_FILE_CHECK_IDS}; all other messages become
 * line-based findings.
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * This substring anywhere in the report text selects the FlexeLint structure.
	 */
	private static final String FLEXELINT_RESULTS_TAG = "<results>";
	/**
	 * Finding IDs that should be file findings.
	 */
	private static final Set<String> ENTIRE_FILE_CHECK_IDS = Set.of("766");
	/**
	 * Set by parseStringReportInternal and read by collectFindings.
	 */
	private PcLintDocTag report;

	@Override
	public void parseStringReportInternal(String reportString, @Nullable String reportPath) throws ReportParserException {
		try {
			if (reportString.contains(FLEXELINT_RESULTS_TAG)) {
				// FlexeLint XML report has a different structure
				report = new PcLintDocTag(XmlSerializationUtils.deserializeFromXML(reportString,
						FlexeLintResultTag.class));
			} else {
				report = XmlSerializationUtils.deserializeFromXML(reportString, PcLintDocTag.class);
			}
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// A report without message elements gives no findings.
		for (Message message : CollectionUtils.emptyIfNull(report.message)) {
			boolean isValid = isValidMessage(message);
			if (!isValid) {
				LOGGER.warn("Ignored invalid message: " + message);
				continue;
			}
			Optional<String> uniformPath = resolvePath(message.file);
			// Messages whose file does not resolve to a uniform path are dropped without logging.
			if (uniformPath.isEmpty()) {
				continue;
			}
			DetachedFinding finding;
			// For a code in the set, such as "766", the line is not parsed. Other codes need a
			// numeric line: "12" gives a line finding, while "n/a" drops the message with a
			// warning.
			if (ENTIRE_FILE_CHECK_IDS.contains(message.code)) {
				finding = createFileFinding(uniformPath.get(), message.code, "pclint", message.desc);
			} else {
				int line;
				try {
					line = Integer.parseInt(message.line);
				} catch (NumberFormatException e) {
					LOGGER.warn("Ignored message with invalid line information: " + message);
					continue;
				}
				finding = createLineFinding(line, uniformPath.get(), message.code, "pclint", message.desc);
			}
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/**
	 * File, line, code and desc must all be non-empty, even for file findings that ignore the
	 * line; type is not checked.
	 */
	private static boolean isValidMessage(Message message) {
		return !StringUtils.isEmpty(message.file) && !StringUtils.isEmpty(message.line)
				&& !StringUtils.isEmpty(message.code) && !StringUtils.isEmpty(message.desc);
	}

	@XmlRootElement(name = "doc")
	private static class PcLintDocTag {
		/**
		 * Message elements sit directly under the doc root without a wrapper element.
		 */
		@JacksonXmlElementWrapper(useWrapping = false)
		public List<Message> message;

		@JsonCreator
		public PcLintDocTag() {
		}

		private PcLintDocTag(FlexeLintResultTag flexeLintTag) {
			// Each FlexeLint issue is converted with the Message(Issue) constructor.
			message = CollectionUtils.map(flexeLintTag.issue, Message::new);
		}
	}

	@XmlRootElement(name = "message")
	private static class Message {
		@JsonProperty
		public String file;
		@JsonProperty
		public String line;
		@JsonProperty
		public String type;
		@JsonProperty
		public String code;
		@JsonProperty
		public String desc;

		@JsonCreator
		public Message() {
		}

		/**
		 * The FlexeLint number attribute becomes the check code that collectFindings matches
		 * against the file-finding set.
		 */
		public Message(Issue issue) {
			file = issue.file;
			line = issue.line;
			type = issue.type;
			code = issue.number;
			desc = issue.desc;
		}

		@Override
		public String toString() {
			return "Message [file=" + file + ", line=" + line + ", type=" + type + ", code=" + code + ", desc="
					+ desc + "]";
		}
	}

	/**
	 * Represents the result tag of the FlexeLint XML report.
	 */
	@XmlRootElement(name = "results")
	private static class FlexeLintResultTag {
		@JacksonXmlElementWrapper(useWrapping = false)
		public List<Issue> issue;
	}

	/**
	 * Represents an issue tag of the FlexeLint XML report.
	 */
	@XmlRootElement(name = "issue")
	private static class Issue {
		/**
		 * FlexeLint issue fields are read as XML attributes of the issue element.
		 */
		@XmlAttribute
		public String file;
		@XmlAttribute
		public String line;
		@XmlAttribute
		public String type;
		@XmlAttribute
		public String desc;
		@XmlAttribute
		public String number;

		@Override
		public String toString() {
			return "Issue [file=" + file + ", line=" + line + ", type=" + type + ", desc=" + desc + ", number="
					+ number + "]";
		}
	}
}
