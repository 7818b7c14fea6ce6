package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.base.ServerReference;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.OptionFieldDescription;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** A SAML identity provider with which users log in, and how its assertions map to Melnevo users and groups. */
public class SamlAuthenticationOption implements ISsoAuthenticatorOption {

	private static final long serialVersionUID = 1L;

	/** The path of the assertion consumer service below Melnevo's base URL. */
	static final String ACS_PATH = "api/auth/saml/authenticate";

	/** The text of the login button. */
	@JsonProperty("displayName")
	@OptionFieldDescription(name = "Login button text")
	public String displayName = "Login with SAML";

	/** The metadata of the identity provider (XML). */
	@JsonProperty("identityProviderMetadata")
	@MultilineOption
	@OptionFieldDescription(name = "Identity provider metadata", description = "The SAML metadata (XML) of the identity provider")
	public String identityProviderMetadata = "";

	/** The attribute with the user name; empty for the NameID. */
	@JsonProperty("idAttribute")
	@OptionFieldDescription(name = "User name attribute", description = "The attribute with the user name (empty to use the NameID)")
	public String idAttribute = "";

	/** The attribute with the first name. */
	@JsonProperty("firstNameAttribute")
	@OptionFieldDescription(name = "First name attribute")
	public String firstNameAttribute = "";

	/** The attribute with the last name. */
	@JsonProperty("lastNameAttribute")
	@OptionFieldDescription(name = "Last name attribute")
	public String lastNameAttribute = "";

	/** The attribute with the e-mail address. */
	@JsonProperty("mailAttribute")
	@OptionFieldDescription(name = "E-mail attribute")
	public String mailAttribute = "";

	/** The attribute with further names of the user. */
	@JsonProperty("userAliasAttribute")
	@OptionFieldDescription(name = "Alias attribute")
	public String userAliasAttribute = "";

	/** Whether unknown users are created on their first login. */
	@JsonProperty("autoCreateUsers")
	@OptionFieldDescription(name = "Create users on first login", dependentOptions = "newUserGroup")
	public boolean autoCreateUsers = false;

	/** The group new users are added to (empty for none). */
	@JsonProperty("newUserGroup")
	@OptionFieldDescription(name = "Group of new users")
	public String newUserGroup = "";

	/** Whether the user's groups are taken from the assertion on each login. */
	@JsonProperty("synchronizeGroups")
	@OptionFieldDescription(name = "Synchronize groups", dependentOptions = { "groupsAttribute",
			"groupsIncludePattern", "groupsExcludePattern" })
	public boolean synchronizeGroups = false;

	/** The attribute with the user's groups. */
	@JsonProperty("groupsAttribute")
	@OptionFieldDescription(name = "Groups attribute")
	public String groupsAttribute = "";

	/** The groups to synchronize (regular expression). */
	@JsonProperty("groupsIncludePattern")
	@OptionFieldDescription(name = "Groups to include (regular expression)")
	public String groupsIncludePattern = ".*";

	/** The groups not to synchronize (regular expression). */
	@JsonProperty("groupsExcludePattern")
	@OptionFieldDescription(name = "Groups to exclude (regular expression)")
	public String groupsExcludePattern = "";

	/** Servers from which the groups of users are synchronized on login, one {@code TOOL:server name} a line. */
	@JsonProperty("groupDelegateServers")
	@MultilineOption
	@OptionFieldDescription(name = "Group delegate servers", description = "Servers from which the groups of users are synchronized on login, one TOOL:server name per line, e.g. LDAP:corporate")
	public String groupDelegateServers = "";

	/** The certificate with which Melnevo signs its requests (PEM), created by Melnevo. */
	@JsonProperty("serviceProviderCertificate")
	@OptionFieldDescription(name = "Service provider certificate", hidden = true)
	public String serviceProviderCertificate = "";

	/** The private key of that certificate (PEM), created by Melnevo. */
	@JsonProperty("serviceProviderPrivateKey")
	@OptionFieldDescription(name = "Service provider private key", hidden = true)
	public String serviceProviderPrivateKey = "";

	/** Returns the URL to which the identity provider posts its responses. */
	public String getAcsUrl(URI baseUri) {
		return StringUtils.ensureEndsWith(baseUri.toString(), "/") + ACS_PATH;
	}

	/** Returns the servers from which the groups of users are synchronized on login. */
	public List<ServerReference> getGroupDelegateServers() {
		return ServerReference.parseLines(groupDelegateServers);
	}

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(identityProviderMetadata)) {
			return "The metadata of the identity provider is missing.";
		}
		for (String line : StringUtils.splitLinesAsList(groupDelegateServers)) {
			String tool = line.split(":", 2)[0].trim().toUpperCase();
			if (!line.isBlank() && (!line.contains(":") || !isTool(tool))) {
				return "Invalid group delegate server: " + line;
			}
		}
		return null;
	}

	/** Returns whether the name is the name of an authentication tool. */
	private static boolean isTool(String name) {
		for (EAuthenticationTool tool : EAuthenticationTool.values()) {
			if (tool.name().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the certificate and key Melnevo created, which clients never send. */
	@Override
	public void integrateExistingOption(@Nullable IOption existingOption) {
		if (existingOption instanceof SamlAuthenticationOption existing
				&& StringUtils.isEmpty(serviceProviderCertificate)) {
			serviceProviderCertificate = existing.serviceProviderCertificate;
			serviceProviderPrivateKey = existing.serviceProviderPrivateKey;
		}
	}

	@Override
	public Optional<String> buildRedirectionLink(String authenticatorName, URI baseUri,
			@Nullable String redirectionTarget, String sessionToken, OAuthStateIndex oAuthStateIndex)
			throws StorageException {
		return SamlUtils.createLoginRedirectUrl(this, authenticatorName, baseUri, redirectionTarget, sessionToken,
				oAuthStateIndex);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.SAML;
	}
}
