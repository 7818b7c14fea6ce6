/*
 * Defines the repository connector kinds as enum constants, each carrying display metadata:
 * readable name, logo path, website, short and optional long description, whether it is account
 * based, its password type and a beta flag. Convenience constructors chain down to one full
 * constructor and fill in defaults for the omitted values. After all constants exist, static
 * initialization builds a lookup from readable name to constant, which backs findByReadableName
 * and getReadableNames. Two exhaustive switches classify each constant as Git based or not, and as
 * ignored by pre-commit 3 or not.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.EVersionControlSystemType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Enum containing all repository connector types. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {
	/**
	 * Uses the six-argument constructor, so it has no long description and is not beta.
	 */
	TFS("Azure DevOps TFVC (TFS)", "images/connectors/tfvc.png", "https://docs.microsoft.com/en-us/azure/devops/repos/tfvc/?toc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Ftoc.json&bc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Fbreadcrumb%2Ftoc.json&view=azure-devops", "Reads files from Azure DevOps stored in a Team Foundation Version Control repository (formerly known as TFS).", true, EPasswordType.ACCESS_TOKEN),
	/**
	 * The five-argument constructor marks this connector as not account based and gives it the
	 * PASSWORD password type.
	 */
	FILE_SYSTEM("File System", "images/connectors/file.png", "", "Reads files from a directory in the local file system.", false),
	/**
	 * The readable name comes from the shared version control type label, so the lookup map key
	 * follows that label. The four-argument constructor makes this connector account based with
	 * PASSWORD.
	 */
	GIT(EVersionControlSystemType.GIT.getLabel(), "images/connectors/git.svg", "http://git-scm.com/", "Reads files from a Git repository. Local repositories as well as remote repositories using HTTP(S) and SSH are supported."),
	GITHUB("GitHub", "images/connectors/github.svg", "https://github.com/", "Reads code from a GitHub project and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
	GERRIT("Gerrit", "images/connectors/gerrit.svg", "https://www.gerritcodereview.com/", "Reads data from a Gerrit repository and votes on reviews."),
	BITBUCKET("Bitbucket Cloud","images/connectors/bitbucket.svg", "https://www.bitbucket.org/",
			"Reads data from a Bitbucket cloud repository and annotates pull requests. Installing Melnevo's Bitbucket App is a prerequisite for this connector.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
	BITBUCKET_SERVER("Bitbucket Data Center (On-Premise)", "images/connectors/bitbucket.svg", "https://www.atlassian.com/software/bitbucket/enterprise/data-center",
			"Reads data from a Bitbucket Data Center (on-premise) repository and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
	GITLAB("GitLab", "images/connectors/gitlab.svg", "https://about.gitlab.com/", "Reads data from a GitLab repository and annotates merge requests.", true,
			EPasswordType.ACCESS_TOKEN),
	SVN(EVersionControlSystemType.SVN.getLabel(), "images/connectors/svn.svg", "http://subversion.apache.org/",
			"Reads files from a Subversion (SVN) repository. Supports file, HTTP(S), SVN, and SSH+SVN protocols."),
	/**
	 * The only constant built through the full constructor, because it is the only one with a long
	 * description; it is not account based, uses PASSWORD and is not beta.
	 */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System", "images/connectors/file.png", "",
			"Reads commits in a Melnevo-defined format from a directory in the local file system.",
			"""
					Reads files from a directory in the local file system. Folder names must be numeric and are interpreted as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).
					The folder name can specify a branch name, separated by underscore or colon (default is the default branch name).
					The folder name can specify parent commits, separated by underscore.
										
					The following example shows two commits on "master" and one on "branch" that forks from and is merged back in master.
					```
					master_1
					branch_2_master_1
					master_3_branch_2_master_1
					```
					See the Javadoc of MultiVersionFileSystemCommit for further details.
										
					Consider disabling ***Start revision*** and ***branch-specific start dates***.
					""", false, EPasswordType.PASSWORD, false),
	ARTIFACTORY("Artifactory", "images/connectors/artifactory.png", "https://www.jfrog.com/artifactory/", "Reads code and external reports in zip, tar.gz, and tar.bz2 archives from a Artifactory repository."),
	/**
	 * Account based with SECRET_KEY as its password type, and listed in isIgnoredByPreCommit3 as
	 * ignored.
	 */
	S3("S3", "images/connectors/s3.png", "https://aws.amazon.com/s3/", "Reads code and external reports in zip, tar.gz, and tar.bz2 archives from an S3 bucket.", true, EPasswordType.SECRET_KEY),
	AZURE_DEVOPS_GIT("Azure DevOps Git", "images/connectors/azure_devops.png", "https://azure.microsoft.com/en-us/services/devops/", "Reads Git repository data from Azure DevOps Services or Azure DevOps Server and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
	SCM_MANAGER("SCM-Manager", "images/connectors/scm_manager.png", "https://www.scm-manager.org/", "Reads Git repository data from SCM-Manager and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
	ABAP_GIT("ABAP", "images/connectors/sap.svg", "https://www.sap.com/", "Reads ABAP code, Code Inspector findings, and coverage data from a configured SAP connection."),
	ARTIFICIAL_MERGE_REQUEST("Artificial Merge Request Connector", "images/connectors/git.svg", "https://vendor.example/", "For testing: Reads files from a Git repository and creates artificial merge requests targeting the default branch for each branch given via the option \"Branches for artificial merge requests\". "
			+ "Local repositories as well as remote repositories using HTTP(S) and SSH are supported."),
	GITEA("Gitea", "images/connectors/gitea.svg", "https://about.gitea.com/", "Reads data from a Gitea repository and annotates pull requests.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN);
	
	/**
	 * Each name is used on both the field and the matching full-constructor parameter, so the two
	 * always carry the same JSON property name.
	 */
	private static final String READABLE_NAME_PROPERTY_NAME = "readableName";
	private static final String LOGO_URL_PROPERTY_NAME = "logoUrl";
	private static final String WEBSITE_URL_PROPERTY_NAME = "websiteUrl";
	private static final String DESCRIPTION_PROPERTY_NAME = "description";
	private static final String LONG_DESCRIPTION_PROPERTY_NAME = "longDescription";
	private static final String ACCOUNT_BASED_PROPERTY_NAME = "accountBased";
	private static final String PASSWORD_TYPE_PROPERTY_NAME = "passwordType";
	private static final String IS_BETA_PROPERTY_NAME = "isBeta";

	/**
	 * Computed once in the static initializer, after every constant is constructed. For the
	 * constants as declared it holds exactly ARTIFACTORY and S3.
	 */
	private static final Set<ERepositoryConnector> IGNORED_BY_PRE_COMMIT_3 = Arrays.stream(values())
			.filter(ERepositoryConnector::isIgnoredByPreCommit3).collect(Collectors.toSet());
	
	/** Mapping from readable names to repository connectors. */
	private static final Map<String, ERepositoryConnector> REPOSITORY_CONNECTOR_BY_READABLE_NAME;

	static {
		// Sized for the number of constants so that filling it does not trigger a resize.
		REPOSITORY_CONNECTOR_BY_READABLE_NAME = HashMap.newHashMap(values().length);
		for (ERepositoryConnector repositoryConnector : values()) {
			// Keyed by the exact readable name. If two constants ever shared a readable name, the
			// one declared later would replace the earlier one, and findByReadableName could not
			// return the earlier one.
			REPOSITORY_CONNECTOR_BY_READABLE_NAME.put(repositoryConnector.getReadableName(), repositoryConnector);
		}
	}
		
	/** The human readable name of the connector */
	@JsonProperty(READABLE_NAME_PROPERTY_NAME)
	private final String readableName;

	/** The web path of connector's logo */
	@JsonProperty(LOGO_URL_PROPERTY_NAME)
	private final String logoUrl;

	/** The url users are redirected to for more information */
	@JsonProperty(WEBSITE_URL_PROPERTY_NAME)
	private final String websiteUrl;
	
	/** The description of the connector */
	@JsonProperty(DESCRIPTION_PROPERTY_NAME)
	private final String description;

	/** The extended description of the connector
	 *  Describes advanced types of the connector with associated options.
	 */
	@JsonProperty(LONG_DESCRIPTION_PROPERTY_NAME)
	public final @Nullable String longDescription;

	/** Describes if the connector is account based */
	@JsonProperty(ACCOUNT_BASED_PROPERTY_NAME)
	private final boolean accountBased;

	/** Describes the password type of the connector */
	@JsonProperty(PASSWORD_TYPE_PROPERTY_NAME)
	private final EPasswordType passwordType;

	/** Indicates if a connector is in beta */
	@JsonProperty(IS_BETA_PROPERTY_NAME)
	private final boolean isBeta;

	/**
	 * Every other constructor ends up here, and all fields are final. longDescription is the only
	 * value that may be null.
	 */
	ERepositoryConnector(@JsonProperty(READABLE_NAME_PROPERTY_NAME) String readableName,
						 @JsonProperty(LOGO_URL_PROPERTY_NAME) String logoUrl,
						 @JsonProperty(WEBSITE_URL_PROPERTY_NAME) String websiteUrl,
						 @JsonProperty(DESCRIPTION_PROPERTY_NAME) String description,
						 @JsonProperty(LONG_DESCRIPTION_PROPERTY_NAME) @Nullable String longDescription,
						 @JsonProperty(ACCOUNT_BASED_PROPERTY_NAME) boolean accountBased,
						 @JsonProperty(PASSWORD_TYPE_PROPERTY_NAME) EPasswordType passwordType,
						 @JsonProperty(IS_BETA_PROPERTY_NAME) boolean isBeta) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.longDescription = longDescription;
		this.accountBased = accountBased;
		this.passwordType = passwordType;
		this.isBeta = isBeta;
	}

	/**
	 * Defaults isBeta to false.
	 */
	ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
						 boolean accountBased, EPasswordType passwordType) {
		this(readableName, logoUrl, websiteUrl, description, accountBased, passwordType, false);
	}

	/**
	 * Defaults longDescription to null.
	 */
	ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased, EPasswordType passwordType, boolean isBeta) {
		this(readableName, logoUrl, websiteUrl, description, null, accountBased, passwordType, isBeta);
	}

	/**
	 * Defaults the password type to PASSWORD; the chain then sets isBeta false and longDescription
	 * null.
	 */
	ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased) {
		this(readableName, logoUrl, websiteUrl, description, accountBased, EPasswordType.PASSWORD);
	}

	/**
	 * Shortest form: account based, PASSWORD, not beta, no long description.
	 */
	ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description) {
		this(readableName, logoUrl, websiteUrl, description, true);
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public @Nullable String getLongDescription() {
		return longDescription;
	}

	@Override
	public EPasswordType getPasswordType() {
		return passwordType;
	}

	/** {@inheritDoc} */
	@Override
	public Boolean isBeta() {
		// The primitive field is boxed to match the declared Boolean return type, so the result is
		// never null.
		return isBeta;
	}
	
	/**
	 * Finds {@link ERepositoryConnector} instance by {@link #getReadableName()}.
	 */
	public static Optional<ERepositoryConnector> findByReadableName(String readableName) {
		// The match is exact and case sensitive. An unknown name gives an empty Optional, and so
		// does null, because HashMap accepts a null key lookup and returns null.
		return Optional.ofNullable(REPOSITORY_CONNECTOR_BY_READABLE_NAME.get(readableName));
	}

	public static UnmodifiableSet<String> getReadableNames() {
		// Wraps the map's key set. The map is filled only in the static initializer, so the names
		// are fixed once the class is loaded.
		return CollectionUtils.asUnmodifiable(REPOSITORY_CONNECTOR_BY_READABLE_NAME.keySet());
	}

	public boolean isIgnoredByPreCommit3() {
		// This switch expression has no default branch, so it must list every constant. Adding a
		// constant without placing it in one of the branches stops compilation, which forces a
		// decision about each new connector.
		return switch (this) {
			case TFS, FILE_SYSTEM, GIT, GITHUB, GERRIT, BITBUCKET, BITBUCKET_SERVER, GITLAB, SVN,
					MULTI_VERSION_FILE_SYSTEM, AZURE_DEVOPS_GIT, SCM_MANAGER, ABAP_GIT,
					ARTIFICIAL_MERGE_REQUEST, GITEA -> false;
			// Only these two connectors take the true branch.
			case ARTIFACTORY, S3 -> true;
		};
	}

	public boolean isGitBased() {
		// Also exhaustive without a default, so every new constant must be classified here as
		// well. ABAP_GIT and ARTIFICIAL_MERGE_REQUEST count as Git based, while TFS, SVN and both
		// file system connectors do not.
		return switch (this) {
			case GIT, GITHUB, GERRIT, BITBUCKET, BITBUCKET_SERVER, GITLAB, AZURE_DEVOPS_GIT, SCM_MANAGER,
					ABAP_GIT, ARTIFICIAL_MERGE_REQUEST, GITEA -> true;
			case TFS, FILE_SYSTEM, SVN, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, S3 -> false;
		};
	}
}
