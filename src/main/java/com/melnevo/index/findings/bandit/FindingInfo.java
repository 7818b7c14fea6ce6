package com.melnevo.index.findings.bandit;

/**
 * A finding reported by a linter (e.g. Bandit or Dart lint), before it is mapped to a token element.
 *
 * @param checkId
 *            the id of the check including the tool prefix (e.g. "bandit.B101").
 * @param message
 *            the message of the finding.
 * @param path
 *            the path of the file as reported by the tool.
 * @param rowStart
 *            the first line (1-based) of the finding.
 * @param rowEnd
 *            the last line (1-based, inclusive) of the finding.
 */
public record FindingInfo(String checkId, String message, String path, int rowStart, int rowEnd) {
}
