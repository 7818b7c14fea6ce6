package com.melnevo.index.requirements_tracing.tools.rtc.model;

import org.jspecify.annotations.Nullable;

/**
 * The kinds of links between RTC work items that can be imported, with the names users configure and the link type
 * IDs of the Reportable REST API.
 */
public enum ERtcWorkItemLinkRole {

	/** The parent work item. */
	PARENT("Parent", "com.ibm.team.workitem.linktype.parentworkitem"),

	/** Related work items. */
	RELATED("Related", "com.ibm.team.workitem.linktype.relatedworkitem"),

	/** Work items blocked by this one. */
	BLOCKS("Blocks", "com.ibm.team.workitem.linktype.blocksworkitem"),

	/** The work item this one duplicates. */
	DUPLICATE_OF("Duplicate Of", "com.ibm.team.workitem.linktype.duplicateworkitem"),

	/** The work item this one was copied from. */
	COPIED_FROM("Copied From", "com.ibm.team.workitem.linktype.copiedworkitem"),

	/** Work items resolved by this one. */
	RESOLVES("Resolves", "com.ibm.team.workitem.linktype.resolvesworkitem"),

	/** Work items tracked by this one. */
	TRACKS("Tracks", "com.ibm.team.workitem.linktype.tracksworkitem");

	private final String readableLinkRole;

	private final String linkType;

	ERtcWorkItemLinkRole(String readableLinkRole, String linkType) {
		this.readableLinkRole = readableLinkRole;
		this.linkType = linkType;
	}

	/** Returns the name users configure. */
	public String getReadableLinkRole() {
		return readableLinkRole;
	}

	/** Returns the link type ID of the API. */
	public String getLinkType() {
		return linkType;
	}

	/** Returns the link role with the given (case-insensitive) name, or <code>null</code>. */
	public static @Nullable ERtcWorkItemLinkRole getTypeForReadableLinkRole(String readableLinkRole) {
		for (ERtcWorkItemLinkRole role : values()) {
			if (role.readableLinkRole.equalsIgnoreCase(readableLinkRole)) {
				return role;
			}
		}
		return null;
	}

	/** Returns the link role with the given link type ID, or <code>null</code>. */
	public static @Nullable ERtcWorkItemLinkRole getTypeForLinkType(String linkType) {
		for (ERtcWorkItemLinkRole role : values()) {
			if (role.linkType.equals(linkType)) {
				return role;
			}
		}
		return null;
	}
}
