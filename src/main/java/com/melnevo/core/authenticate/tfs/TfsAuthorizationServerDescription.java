package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.authenticate.base.ServerReference;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.OptionFieldDescription;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The configuration of an Azure DevOps / Team Foundation Server collection from which groups and their members are
 * imported. The URL of the collection and the credentials come from an external account.
 */
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	/** The name of the external account with URL and credentials of the collection. */
	@JsonProperty("accountName")
	@OptionFieldDescription(name = "Account", description = "The external account with the URL of the Azure DevOps / TFS collection and the credentials (e.g. a personal access token)")
	public String accountName = "";

	/**
	 * The identity property that holds the Melnevo login name of imported users. If empty, the DN (Windows
	 * identities), the e-mail address or the unique name is used.
	 */
	@JsonProperty("userLoginName")
	@OptionFieldDescription(name = "User login attribute", description = "The identity property with the login name of users (empty: DN, mail address or unique name)")
	public @Nullable String userLoginName = "";

	/** The servers from which the members of imported groups are imported, one {@code TOOL:server name} a line. */
	@JsonProperty("userDelegateServers")
	@MultilineOption
	@OptionFieldDescription(name = "User delegate servers", description = "Servers from which the members of imported groups are imported, one TOOL:server name per line, e.g. LDAP:corporate")
	public String userDelegateServers = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public PairList<EAuthenticationTool, String> getUserDelegateServers() {
		PairList<EAuthenticationTool, String> servers = new PairList<>();
		for (ServerReference server : ServerReference.parseLines(userDelegateServers)) {
			servers.add(server.authenticationTool(), server.serverName());
		}
		return servers;
	}

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(accountName)) {
			return "The external account must be set.";
		}
		try {
			getUserDelegateServers();
		} catch (IllegalArgumentException e) {
			return "Invalid user delegate server: " + e.getMessage();
		}
		return null;
	}
}
