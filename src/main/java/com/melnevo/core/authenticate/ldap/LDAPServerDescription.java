package com.melnevo.core.authenticate.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** The configuration of an LDAP server from which users and groups are imported and against which they log in. */
public class LDAPServerDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	/** The URL of the server. */
	@JsonProperty("url")
	@OptionFieldDescription(name = "URL", description = "The URL of the LDAP server, e.g. ldaps://ldap.example.com:636")
	public String url = "";

	/** The DN of the account with which Melnevo searches the directory. */
	@JsonProperty("bindDn")
	@OptionFieldDescription(name = "Bind DN", description = "The DN of the account Melnevo uses to search the directory (empty for anonymous access)")
	public String bindDn = "";

	/** The password of that account. */
	@JsonProperty("bindPassword")
	@PasswordOption
	@OptionFieldDescription(name = "Bind password")
	public String bindPassword = "";

	/** Where users are searched. */
	@JsonProperty("userSearchBase")
	@OptionFieldDescription(name = "User search base", description = "The DN under which users are searched")
	public String userSearchBase = "";

	/** The attribute with the user name. */
	@JsonProperty("userNameAttribute")
	@OptionFieldDescription(name = "User name attribute")
	public String userNameAttribute = "uid";

	/** The attribute with the first name. */
	@JsonProperty("firstNameAttribute")
	@OptionFieldDescription(name = "First name attribute")
	public String firstNameAttribute = "givenName";

	/** The attribute with the last name. */
	@JsonProperty("lastNameAttribute")
	@OptionFieldDescription(name = "Last name attribute")
	public String lastNameAttribute = "sn";

	/** The attribute with the e-mail address. */
	@JsonProperty("emailAttribute")
	@OptionFieldDescription(name = "E-mail attribute")
	public String emailAttribute = "mail";

	/** The attribute with the Apple Directory Services ID, if any. */
	@JsonProperty("directoryServicesIdAttribute")
	@OptionFieldDescription(name = "Directory Services ID attribute", description = "The attribute with the Apple Directory Services ID of users (optional)")
	public String directoryServicesIdAttribute = "";

	/** Where groups are searched. */
	@JsonProperty("groupSearchBase")
	@OptionFieldDescription(name = "Group search base", description = "The DN under which groups are searched")
	public String groupSearchBase = "";

	/** The attribute with the group name. */
	@JsonProperty("groupNameAttribute")
	@OptionFieldDescription(name = "Group name attribute")
	public String groupNameAttribute = "cn";

	/** The attribute of groups with the DNs of their members. */
	@JsonProperty("groupMemberAttribute")
	@OptionFieldDescription(name = "Group member attribute")
	public String groupMemberAttribute = "member";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

	@Override
	public @Nullable String validate() {
		if (!url.startsWith("ldap://") && !url.startsWith("ldaps://")) {
			return "The URL must start with ldap:// or ldaps://";
		}
		if (StringUtils.isEmpty(userSearchBase)) {
			return "The user search base must be set.";
		}
		return null;
	}
}
