package com.melnevo.service.servicenow;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.service.repository.RequiredPartitionsChecker;

/**
 * Renders the vulnerabilities exported for ServiceNow (findings and violations of a branch) as Markdown document: a
 * warning for each connector whose required partitions are missing, then a table of the items.
 */
public final class ServiceNowMarkdownExporter {

	private ServiceNowMarkdownExporter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the Markdown document. */
	public static String createMarkdownContent(String projectId, String branch,
			List<RequiredPartitionsChecker.MissingPartitionInfo> missingPartitions, List<ServiceNowExportItem> items) {
		StringBuilder markdown = new StringBuilder();
		markdown.append("# Vulnerabilities of project ").append(projectId).append(" on branch ").append(branch)
				.append("\n\n");
		for (RequiredPartitionsChecker.MissingPartitionInfo missing : missingPartitions) {
			markdown.append("> **Warning:** Connector ").append(missing.connectorIdentifier())
					.append(" lacks uploads of the required partitions: ")
					.append(String.join(", ", missing.missingPartitions())).append("\n\n");
		}
		if (items.isEmpty()) {
			markdown.append("No vulnerabilities found.\n");
			return markdown.toString();
		}
		markdown.append("| ID | Type | Severity | Message | Due Date | Exclusion | Link |\n");
		markdown.append("|---|---|---|---|---|---|---|\n");
		for (ServiceNowExportItem item : items) {
			markdown.append("| ").append(cell(String.valueOf(item.getId()))).append(" | ")
					.append(cell(item.getTypeId())).append(" | ").append(cell(item.getSeverity())).append(" | ")
					.append(cell(item.getMessage())).append(" | ").append(cell(item.getDueDate())).append(" | ")
					.append(cell(item.getExclusionState())).append(" | ").append("[link](").append(item.getLink())
					.append(") |\n");
		}
		return markdown.toString();
	}

	/** Escapes the text for a table cell (empty for null). */
	private static String cell(String text) {
		return StringUtils.emptyIfNull(text).replace("|", "\\|").replace("\n", " ").replace("\r", "");
	}
}
