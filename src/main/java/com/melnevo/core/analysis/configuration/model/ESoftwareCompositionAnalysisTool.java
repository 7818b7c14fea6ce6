/*
 * Describes the software-composition-analysis connectors with the same descriptive fields and
 * getters as the other connector enums, serialized by Jackson from the annotated fields. Its
 * single constant is built through its only constructor, so every value must state the account
 * flag and password type explicitly.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ESoftwareCompositionAnalysisTool implements IConnectorEnum<ESoftwareCompositionAnalysisTool> {
	JFROG_XRAY(
			"JFrog Xray",
			"images/connectors/jfrog-xray.png",
			"https://jfrog.com/xray/",
			"Imports Xray build versions, vulnerabilities and violations from JFrog Cloud instances (`https://<company>.jfrog.io`).",
			true, EPasswordType.ACCESS_TOKEN_WITHOUT_USERNAME);

	@JsonProperty
	private final String readableName;

	@JsonProperty
	private final String logoUrl;

	@JsonProperty
	private final String websiteUrl;

	@JsonProperty
	private final String description;

	/**
	 * No getter reads this field; it is exposed only in serialized form.
	 */
	@JsonProperty
	private final boolean accountBased;

	@JsonProperty
	private final EPasswordType passwordType;

	/** Overloaded constructor that allows optional configuration of the {@link ESoftwareCompositionAnalysisTool} */
	ESoftwareCompositionAnalysisTool(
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

	public static Set<String> getReadableNames() {
		// Streams the constants on each call and gathers their display names into a new set. With
		// the one constant the result has one element, and equal names would collapse into one
		// entry rather than fail.
		return Arrays.stream(values()).map(ESoftwareCompositionAnalysisTool::getReadableName)
				.collect(Collectors.toSet());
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
		// Always null here, so callers need a fallback text.
		return null;
	}

	@Override
	public EPasswordType getPasswordType() {
		return passwordType;
	}
}
