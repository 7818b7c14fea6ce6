// Stand-in for the identity management types of Microsoft's TFS SDK for Java (com.microsoft.tfs.*), which no
// registry serves: only the members com.melnevo.core.tfs.TfsIdentityClient uses. The service itself is implemented
// over the Azure DevOps / TFS REST API by com.melnevo.core.tfs.RestIdentityManagementService.
package com.microsoft.tfs.core.clients.webservices;

/** Stand-in: the property by which identities are searched. */
public enum IdentitySearchFactor {

	/** The account name (DOMAIN\\user or user@domain). */
	ACCOUNT_NAME,

	/** The identifier (security identifier) of the identity. */
	IDENTIFIER,

	/** The display name. */
	DISPLAY_NAME,

	/** The e-mail address. */
	MAIL_ADDRESS,

	/** Account name, display name or mail address. */
	GENERAL
}
