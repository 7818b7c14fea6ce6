package com.melnevo.core.permissions;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of subjects roles can be assigned to. */
@ExportToTypeScript
public enum ESubjectType {

	/** A user, identified by the user name. */
	USER,

	/** A group, identified by the group name. */
	GROUP,

	/** The users who may view a project, identified by the public project id. */
	PROJECT
}
