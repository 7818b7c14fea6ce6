package com.melnevo.core.authenticate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The tools users and groups can come from. */
@ExportToTypeScript
public enum EAuthenticationTool {

	/** Users and groups managed in Melnevo itself. */
	MELNEVO,

	/** An LDAP directory. */
	LDAP,

	/** An Atlassian Crowd server. */
	CROWD,

	/** Azure DevOps (Team Foundation Server). */
	TFS,

	/** A GitHub organization. */
	GITHUB,

	/** A SAML identity provider. */
	SAML
}
