package com.melnevo.index.issues.jira.voting;

/**
 * Table markup for Jira Server and Data Center, which keep header cells as written.
 */
public class JiraDatacenterTableMarkdownBuilder extends JiraTableMarkdownBuilderBase {

	@Override
	protected String formatHeaderContent(String content) {
		return content;
	}

	@Override
	protected JiraTableMarkdownBuilderBase createEmpty() {
		return new JiraDatacenterTableMarkdownBuilder();
	}
}
