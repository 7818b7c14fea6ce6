package com.melnevo.index.issues.jira.voting;

/**
 * Table markup as Jira Cloud returns it after converting a table to its document format: header cells are bold.
 */
public class JiraCloudTableMarkdownBuilder extends JiraTableMarkdownBuilderBase {

	@Override
	protected String formatHeaderContent(String content) {
		return "*" + content + "*";
	}

	@Override
	protected JiraTableMarkdownBuilderBase createEmpty() {
		return new JiraCloudTableMarkdownBuilder();
	}
}
