/*
 * Lists the repository connectors offered in the WebUI. Each constant carries a readable name,
 * logo path, website link, description, an account-based flag and the accepted password type.
 * Constants pass four, five or six constructor arguments, and the shorter constructors delegate to
 * the full one, filling in account based true and password type PASSWORD. findByReadableName maps
 * a displayed name back to its constant by scanning values().
 */
package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.shared.EVersionControlSystemType;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

	/** TFS */
	TFS("Azure DevOps TFVC (TFS)", "images/connectors/tfvc.png",
			"https://docs.microsoft.com/en-us/azure/devops/repos/tfvc/?toc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Ftoc.json&bc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Fbreadcrumb%2Ftoc.json&view=azure-devops",
			"Reads files from Azure DevOps stored in a Team Foundation Version Control repository (formerly known as TFS).",
			true, EPasswordType.ACCESS_TOKEN),

	/** File system */
	FILE_SYSTEM("File System", "images/connectors/file.png", "", "Reads files from a directory in the local file system.",
			false),

	/** Git */
	GIT(EVersionControlSystemType.GIT.getLabel(), "images/connectors/git.svg", "http://git-scm.com/",
			"Reads files from a Git repository. Local repositories as well as remote repositories using HTTP(S) and SSH are supported."),

	/** Github */
	GITHUB("GitHub", "images/connectors/github.svg", "https://github.com/",
			"Reads code from a GitHub project and annotates pull requests.", true, EPasswordType.BOTH),

	/** Gerrit */
	GERRIT("Gerrit", "images/connectors/gerrit.svg", "https://www.gerritcodereview.com/",
			"Reads data from a Gerrit repository and votes on reviews."),

	/** Bitbucket Cloud */
	BITBUCKET("Bitbucket Cloud", "images/connectors/bitbucket.svg", "https://www.bitbucket.org/",
			"Reads data from a Bitbucket cloud repository and annotates pull requests. Installing Melnevo's Bitbucket App is a prerequisite for this connector.",
			true, EPasswordType.BOTH),

	/** Bitbucket Server */
	BITBUCKET_SERVER("Bitbucket Server (On-Premise)", "images/connectors/bitbucket.svg", "https://www.bitbucket.org/",
			"Reads data from a Bitbucket server (on-premise) repository and annotates pull requests.", true,
			EPasswordType.BOTH),

	/** Gitlab */
	GITLAB("GitLab", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
			"Reads data from a GitLab repository and annotates merge requests.", true, EPasswordType.ACCESS_TOKEN),

	/** SVN */
	SVN(EVersionControlSystemType.SVN.getLabel(), "images/connectors/svn.svg", "http://subversion.apache.org/",
			"Reads files from a Subversion (SVN) repository. Supports file, HTTP(S), SVN, and SSH+SVN protocols."),

	/** Multi Version File System */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System", "images/connectors/file.png", "",
			"Reads files from a directory in the local file system. Folder names must be numeric and are interpreted as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).",
			false),

	/** Artifactory */
	ARTIFACTORY("Artifactory", "images/connectors/artifactory.png", "https://www.jfrog.com/artifactory/",
			"Reads code in ZIP archives from a Artifactory repository. E.g. used for including code generated during a build."),

	/** Azure DevOps Git */
	AZURE_DEVOPS_GIT("Azure DevOps Git", "images/connectors/azure_devops.png",
			"https://azure.microsoft.com/en-us/services/devops/",
			"Reads Git repository data from Azure DevOps Services or Azure DevOps Server and annotates pull requests.", true, EPasswordType.BOTH),

	/** SCM-Manager */
	SCM_MANAGER("SCM-Manager", "images/connectors/scm_manager.png", "https://www.scm-manager.org/",
			"Reads Git repository data from SCM-Manager and annotates pull requests."),

	/**
	 * The semicolon ends the constant list; the trailing comma before it is legal Java, so a
	 * constant can be appended after SCM_MANAGER without editing the preceding line.
	 */
	;

	/** Readable name, displayed in the WebUI */
	private final String readableName;

	/** Url to a logo icon (SVG or PNG), displayed in the WebUI */
	private final String logoUrl;

	/** Link to the website of the connector, displayed in the WebUI */
	private final String websiteUrl;

	/** Description shown in the WebUI */
	private final String description;

	/** Whether this repository connector is account based */
	private final boolean accountBased;

	/** Password type, displayed in the WebUI */
	@ExportAsType("EPasswordType")
	private final EPasswordType passwordType;

	/**
	 * Every constructor path ends here, so this is the only place the six fields are assigned; for
	 * example GITLAB passes all six arguments and gets account based true with ACCESS_TOKEN.
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased, EPasswordType passwordType) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = accountBased;
		this.passwordType = passwordType;
	}

	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased) {
		// Keeps the caller's account-based flag but fixes the password type to PASSWORD;
		// FILE_SYSTEM and MULTI_VERSION_FILE_SYSTEM come through here and end up with false and
		// PASSWORD.
		this(readableName, logoUrl, websiteUrl, description, accountBased, EPasswordType.PASSWORD);
	}

	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description) {
		// Four-argument constants such as GIT, SVN, GERRIT or ARTIFACTORY are treated as account
		// based and, through the next constructor, get PASSWORD as well.
		this(readableName, logoUrl, websiteUrl, description, true);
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

	/**
	 * Retrieves the {@link ERepositoryConnector} from a readable name (or
	 * <code>null</code> if it couldn't be found).
	 */
	public static ERepositoryConnector findByReadableName(String readableName) {
		// Linear scan in declaration order with exact, case-sensitive matching; if two constants
		// shared a readable name, the earlier one would be returned. GIT and SVN take their names
		// from EVersionControlSystemType labels, so lookups for them depend on those labels.
		for (ERepositoryConnector repositoryConnector : values()) {
			if (repositoryConnector.readableName.equals(readableName)) {
				return repositoryConnector;
			}
		}
		// Reached when no name matches, including for a null argument, since equals(null) is
		// false; callers must check the result for null.
		return null;
	}
}
