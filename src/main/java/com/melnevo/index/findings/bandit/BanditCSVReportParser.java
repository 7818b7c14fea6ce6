package com.melnevo.index.findings.bandit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the CSV report of Bandit ({@code --format csv}), which has a header with the columns filename, test_name,
 * test_id, issue_severity, issue_confidence, issue_cwe, issue_text, line_number, col_offset, end_col_offset,
 * line_range and more_info. Fields may be quoted (RFC 4180) and contain line breaks.
 */
class BanditCSVReportParser {

	/** Prefix of the check ids of Bandit findings. */
	static final String CHECK_ID_PREFIX = "bandit.";

	private BanditCSVReportParser() {
	}

	/** Parses the report. */
	static List<FindingInfo> parse(String report) throws IOException {
		List<List<String>> records = parseCsv(report);
		List<FindingInfo> findings = new ArrayList<>();
		if (records.isEmpty()) {
			return findings;
		}
		Map<String, Integer> columns = new HashMap<>();
		List<String> header = records.get(0);
		for (int i = 0; i < header.size(); i++) {
			columns.put(header.get(i).trim(), i);
		}
		for (String required : List.of("filename", "test_id", "issue_text", "line_number")) {
			if (!columns.containsKey(required)) {
				throw new IOException("Invalid Bandit report: missing column " + required);
			}
		}
		for (List<String> record : records.subList(1, records.size())) {
			if (record.size() < header.size()) {
				continue;
			}
			try {
				String path = StringUtils.stripPrefix(get(record, columns, "filename").replace('\\', '/'), "./");
				int line = Integer.parseInt(get(record, columns, "line_number").trim());
				int endLine = parseEndLine(get(record, columns, "line_range"), line);
				findings.add(new FindingInfo(CHECK_ID_PREFIX + get(record, columns, "test_id").trim(),
						get(record, columns, "issue_text").trim(), path, line, endLine));
			} catch (NumberFormatException e) {
				throw new IOException("Invalid line in Bandit report: " + record, e);
			}
		}
		return findings;
	}

	private static String get(List<String> record, Map<String, Integer> columns, String column) {
		Integer index = columns.get(column);
		if (index == null || index >= record.size()) {
			return "";
		}
		return record.get(index);
	}

	/** Returns the last line of a line range like "[3, 4, 5]", or the given line if the range is empty. */
	private static int parseEndLine(String lineRange, int line) {
		String numbers = lineRange.replace("[", "").replace("]", "").trim();
		int endLine = line;
		if (numbers.isEmpty()) {
			return endLine;
		}
		for (String number : numbers.split(",")) {
			endLine = Math.max(endLine, Integer.parseInt(number.trim()));
		}
		return endLine;
	}

	/** Splits CSV text into records of fields. */
	static List<List<String>> parseCsv(String text) {
		List<List<String>> records = new ArrayList<>();
		List<String> record = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean fieldStarted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				fieldStarted = true;
			} else if (c == ',') {
				record.add(field.toString());
				field.setLength(0);
				fieldStarted = true;
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				if (fieldStarted || field.length() > 0 || !record.isEmpty()) {
					record.add(field.toString());
					records.add(record);
				}
				record = new ArrayList<>();
				field.setLength(0);
				fieldStarted = false;
			} else {
				field.append(c);
				fieldStarted = true;
			}
		}
		if (fieldStarted || field.length() > 0 || !record.isEmpty()) {
			record.add(field.toString());
			records.add(record);
		}
		return records;
	}
}
