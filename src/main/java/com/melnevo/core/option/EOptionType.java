package com.melnevo.core.option;

/** The scopes an option can be stored for: the whole server, a single project or a single user. */
public enum EOptionType {

	/** Options of the server, stored under the category "server". */
	SERVER,

	/** Options of a project. */
	PROJECT,

	/** Options of a user, stored under the user's name. */
	USER
}
