/*
 * Enumerates the requirement-management connectors, each carrying a display name, logo path,
 * product page, short description, account flag and password type that Jackson serializes through
 * the annotated fields. Constants are built through one of two constructors. Once they exist, a
 * static map indexes them by display name, and both findByReadableName and getReadableNames answer
 * from that one lookup table. The getters satisfy the shared connector interface, and no constant
 * has a long description.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERequirementsManagementTool implements IConnectorEnum<ERequirementsManagementTool> {
	POLARION("Polarion", "images/connectors/polarion.png", "https://polarion.plm.automation.siemens.com/",
			"Reads work items from Polarion Application Lifecycle Management tool."),
	JIRA("Jira as Requirement Management Tool", "images/connectors/jira.svg", "https://www.atlassian.com/en/software/jira",
			"Loads issues from the Jira tracker.", true,
			EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
	AZURE_DEVOPS("Azure DevOps Boards as Requirement Management Tool",
			"images/connectors/azure_devops.png",
			"https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops",
			"Loads work items from Azure DevOps Boards (formerly known as TFS)."),
	RTC("IBM RTC/Jazz as Requirement Management Tool", "images/connectors/jazz.png", "http://www.jazz.net/",
			"Loads work items from an IBM RTC/Jazz server."),
	CODEBEAMER("codebeamer", "images/connectors/codebeamer.png", "https://codebeamer.com/",
			"Loads tracker items from codebeamer."),
	GITLAB("GitLab Issues as Requirement Management Tool", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
			"Loads work items from a GitLab repository.", true, EPasswordType.ACCESS_TOKEN);

	/**
	 * Built during class initialization after all constants exist, so values() is complete here.
	 * Collectors.toMap throws IllegalStateException on a repeated key, so two constants with the
	 * same display name would make the enum fail to load.
	 */
	private static final Map<String, ERequirementsManagementTool> REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME = Collections
			.unmodifiableMap(
					Arrays.stream(ERequirementsManagementTool.values())
							.collect(Collectors.toMap(
									ERequirementsManagementTool::getReadableName,
									value -> value)));

	@JsonProperty
	private final String readableName;

	@JsonProperty
	private final String logoUrl;

	@JsonProperty
	private final String websiteUrl;

	@JsonProperty
	private final String description;

	/**
	 * Has no getter and reaches callers only through JSON; every current constant sets it to true,
	 * either explicitly or through the four-argument constructor.
	 */
	@JsonProperty
	private final boolean accountBased;

	@JsonProperty
	private final EPasswordType passwordType;

	/** Creates an account-based tool that uses password authentication. */
	ERequirementsManagementTool(
			String readableName,
			String logoUrl,
			String websiteUrl,
			String description) {
		// Four of the six constants come through here, so RTC, for example, ends up with
		// accountBased true and EPasswordType.PASSWORD, while the two six-argument constants pick
		// a token-capable password type.
		this(readableName, logoUrl, websiteUrl, description, true, EPasswordType.PASSWORD);
	}

	/** Overloaded constructor that allows optional configuration of the {@link ERequirementsManagementTool} */
	ERequirementsManagementTool(
			@JsonProperty String readableName,
			@JsonProperty String logoUrl,
			@JsonProperty String websiteUrl,
			@JsonProperty String description,
			@JsonProperty boolean accountBased,
			@JsonProperty EPasswordType passwordType) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = accountBased;
		this.passwordType = passwordType;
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
		// No constant stores a longer text, so callers of this method must handle null.
		return null;
	}

	@Override
	public EPasswordType getPasswordType() {
		return passwordType;
	}

	/** Finds a {@link ERequirementsManagementTool} by its human-readable name. */
	public static Optional<ERequirementsManagementTool> findByReadableName(String readableName) {
		// Matches the display name exactly and case-sensitively; a name not in the map yields an
		// empty Optional rather than an exception.
		return Optional.ofNullable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.get(readableName));
	}

	public static UnmodifiableSet<String> getReadableNames() {
		// Reflects the map's key set, so each display name appears once and the result matches
		// exactly what findByReadableName accepts.
		return CollectionUtils.asUnmodifiable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.keySet());
	}

}
