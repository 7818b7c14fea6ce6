/*
 * Defines connector system types that are not tied to a single product, such as one external
 * account reused across several systems, and fits them to the connector interface. The single
 * constant is account-based and accepts either a password or an access token.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ESystemType implements IConnectorEnum<ESystemType> {

	MULTIPLE_SYSTEMS("Multiple Systems", "images/connectors/multiple.png",
			"Used for reusing an external account for multiple external systems.",
			true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN);

	@JsonProperty
	private final String readableName;

	@JsonProperty
	private final String logoUrl;

	@JsonProperty
	private final String description;

	@JsonProperty
	private final boolean accountBased;

	@JsonProperty
	private final EPasswordType passwordType;

	/** Overloaded constructor that allows optional configuration of the {@link ESystemType} */
	ESystemType(
			@JsonProperty String readableName,
			@JsonProperty String logoUrl,
			@JsonProperty String description,
			@JsonProperty boolean accountBased,
			@JsonProperty EPasswordType passwordType
	) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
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
		// This enum has no website field, so every constant returns the same empty string rather
		// than null, which keeps the non-null return the interface declares.
		return "";
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public @Nullable String getLongDescription() {
		// Null for every constant because no longer text is stored.
		return null;
	}

	@Override
	public EPasswordType getPasswordType() {
		return passwordType;
	}

}
