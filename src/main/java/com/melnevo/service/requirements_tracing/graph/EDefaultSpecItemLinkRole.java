/*
 * Enumerates the built-in link roles between spec items, each holding a fixed forward name, the
 * name read from the other end of the link, and a merged name covering both directions.
 */
package com.melnevo.service.requirements_tracing.graph;

/**
 * The default link roles.
 */
public enum EDefaultSpecItemLinkRole {

	/**
	 * Each constant passes the forward name, the opposite name, then the merged name, which is the
	 * first two joined by a slash: "has parent" and "is parent of" give "has parent/is parent of".
	 */
	PARENT("has parent", "is parent of", "has parent/is parent of"),
	IMPLEMENTS("implements", "is implemented by", "implements/is implemented by"),
	REFINES("refines", "is refined by", "refines/is refined by"),

	/**
	 * The opposite name need not repeat the forward verb, so the reverse of "depends on" is
	 * "blocks".
	 */
	DEPENDS_ON("depends on", "blocks", "depends on/blocks"),
	DUPLICATES("duplicates", "is duplicated by", "duplicates/is duplicated by"),
	FOLLOW_UP("has follow-up", "follows", "has follow-up/follows"),

	VERIFIES("verifies", "is verified by", "verifies/is verified by"),
	ASSESSES("assesses", "is assessed by", "assesses/is assessed by"),

	/**
	 * Here the forward name is passive, so the opposite name is the active form.
	 */
	TRIGGERED_BY("is triggered by", "triggers", "is triggered by/triggers"),

	MITIGATES("mitigates", "is mitigated by", "mitigates/is mitigated by"),
	AFFECTS("affects", "is affected by", "affects/is affected by"),

	TRACKS("tracks", "is tracked by", "tracks/is tracked by"),

	DERIVED_FROM("is derived from", "is derived by", "is derived from/is derived by"),

	BRANCHED_FROM("is branched from", "has branch", "is branched from/has branch"),

	RELATES_TO("relates to", "is related to", "relates to/is related to"),

	USES("uses", "is used by", "uses/is used by");

	private final String linkRoleName;
	private final String oppositeLinkRoleName;
	private final String mergedLinkRoleName;

	/**
	 * The constructor stores the three names unchecked, so the slash pattern holds only because
	 * each constant spells it out.
	 */
	EDefaultSpecItemLinkRole(String linkRoleName, String oppositeLinkRoleName, String mergedLinkRoleName) {
		this.linkRoleName = linkRoleName;
		this.oppositeLinkRoleName = oppositeLinkRoleName;
		this.mergedLinkRoleName = mergedLinkRoleName;
	}

	/**
	 * Returns the name for the given link role.
	 */
	public String getLinkRoleName() {
		return linkRoleName;
	}

	/**
	 * Returns the name for the opposite link role of the given link role.
	 */
	public String getOppositeLinkRoleName() {
		return oppositeLinkRoleName;
	}

	/**
	 * Returns the name for the merged link role, combining both directions.
	 */
	public String getMergedLinkRoleName() {
		return mergedLinkRoleName;
	}
}
