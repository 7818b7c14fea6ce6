package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.EPasswordType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Issue tracker connectors; each constant carries the name, logo, website and description shown in
 * the WebUI.
 */
@ExportToTypeScript
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {

	/** Jira */
	JIRA("Jira", "images/connectors/jira.svg",
			"https://www.atlassian.com/en/software/jira", "Loads issues from the Jira tracker."),
	
	/** TFS */
	TFS("Azure DevOps Boards", "images/connectors/azure_devops.png",
			"https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops", "Loads work items from Azure DevOps Boards (formerly known as TFS)."),
	
	/** Github */
	GITHUB("Github", "images/connectors/github.svg",
			"https://github.com", "Loads issues from a Github repository."),
	
	/** RTC */
	RTC("IBM RTC/Jazz", "images/connectors/jazz.png",
			"http://www.jazz.net/", "Loads issues from an IBM RTC/Jazz server."),
	
	/** Issues extracted from commit messages */
	COMMIT_MESSAGE("Commit Message Issues", "images/melnevo-logo-without-text.svg",
			"http://www.melnevo.com", "Extracts issues from the commit messages.", false),

	/** Radar */
	RADAR("Radar", "images/connectors/radar.png", "https://developer.apple.com/bug-reporting/",
			"Loads problems from a Radar query."),

	/** GitHub issues read through the Melnevo GitHub App */
	GITHUB_APP_BASED("GitHub Issues", "images/connectors/github.svg", "https://github.com",
			"Loads issues from a GitHub repository through the Melnevo GitHub App.");

	/** Readable name, displayed in the WebUI */
	private final String readableName;

	/** Url to a logo icon, displayed in the WebUI */
	private final String logoUrl;

	/** Link to the website of the connector, displayed in the WebUI */
	private final String websiteUrl;

	/** Description shown in the WebUI */
	private final String description;
	
	/** Whether this tracker is account based */
	private final boolean accountBased;
	
	/**
	 * Only used by COMMIT_MESSAGE, which is the one tracker passing false for accountBased.
	 */
	private EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = accountBased;
	}
	
	/**
	 * Every tracker without an explicit flag is account based.
	 */
	private EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = true;
	}
	
	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public @Nullable String getLongDescription() {
		return null;
	}

	/** Issue trackers that are account based authenticate with a password or an access token. */
	@Override
	public EPasswordType getPasswordType() {
		if (this == GITHUB || this == GITHUB_APP_BASED) {
			return EPasswordType.ACCESS_TOKEN;
		}
		return EPasswordType.PASSWORD_OR_ACCESS_TOKEN;
	}

	/** Returns the issue tracker with the given readable name, or null if there is none. */
	public static EIssueTracker findByReadableName(String readableName) {
		for (EIssueTracker issueTracker : values()) {
			if (issueTracker.readableName.equals(readableName)) {
				return issueTracker;
			}
		}
		return null;
	}
}
