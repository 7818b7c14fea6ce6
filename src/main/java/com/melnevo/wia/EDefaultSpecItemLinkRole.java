package com.melnevo.wia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The default supported roles for "standard" link types like "blocks", "relates
 * to", etc.
 * <p>
 * Note that some of the roles have the same name. To allow unique role names
 * nonetheless, {@link #mergedLinkRoleName} combines a role name with its
 * opposite.
 */
@ExportToTypeScript
public enum EDefaultSpecItemLinkRole {

	/** See {@link EDefaultSpecItemLinkRole}. */
	PARENT("has parent", "is parent of"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	IMPLEMENTS("implements", "is implemented by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	REFINES("refines", "is refined by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	DEPENDS_ON("depends on", "blocks"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	DUPLICATES("duplicates", "is duplicated by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	FOLLOW_UP("has follow-up", "follows"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	VERIFIES("verifies", "is verified by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	TESTS("tests", "tested by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	ASSESSES("assesses", "is assessed by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	TRIGGERED_BY("is triggered by", "triggers"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	MITIGATES("mitigates", "is mitigated by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	AFFECTS("affects", "is affected by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	TRACKS("tracks", "is tracked by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	DERIVED_FROM("is derived from", "is derived by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	BRANCHED_FROM("is branched from", "has branch"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	RELATES_TO("relates to", "is related to"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	USES("uses", "is used by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	BLOCKS("blocks", "is blocked by"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	COPY("is copied by", "is copy of"),

	/** See {@link EDefaultSpecItemLinkRole}. */
	RESULT("promotes", "is included in promotion");

	/**
	 * Maps all link role names and its opposites to their corresponding role.
	 * E.g. "affects" and "is affected by" .
	 */
	private static final Map<String, EDefaultSpecItemLinkRole> nameToRoleAndOppositeMap;

	static {
		// Keys are the exact strings given in the constructors, so lookups only match names
		// written in the same case. "blocks" is the opposite of DEPENDS_ON and also the name of
		// BLOCKS; BLOCKS comes later, so its put overwrites and "blocks" resolves to BLOCKS.
		nameToRoleAndOppositeMap = new HashMap<>();
		for (EDefaultSpecItemLinkRole role : values()) {
			nameToRoleAndOppositeMap.put(role.linkRoleName, role);
			nameToRoleAndOppositeMap.put(role.oppositeLinkRoleName, role);
		}
	}

	/** The link role name for this role. */
	private final String linkRoleName;

	/** The opposite link role name for this role. */
	private final String oppositeLinkRoleName;

	/** The merged link role name for this role. */
	private final String mergedLinkRoleName;

	private EDefaultSpecItemLinkRole(String linkRoleName, String oppositeLinkRoleName) {
		// The merged name joins both directions with a slash, e.g. "affects/is affected by", so it
		// stays unique even where a single direction name is shared by two roles.
		this(linkRoleName, oppositeLinkRoleName, linkRoleName + "/" + oppositeLinkRoleName);
	}

	private EDefaultSpecItemLinkRole(String linkRoleName, String oppositeLinkRoleName, String mergedLinkRoleName) {
		this.linkRoleName = linkRoleName;
		this.oppositeLinkRoleName = oppositeLinkRoleName;
		this.mergedLinkRoleName = mergedLinkRoleName;
	}

	/** Returns {@link #linkRoleName}. */
	public String getLinkRoleName() {
		return linkRoleName;
	}

	/** Returns {@link #oppositeLinkRoleName}. */
	public String getOppositeLinkRoleName() {
		return oppositeLinkRoleName;
	}

	/** Returns {@link #mergedLinkRoleName}. */
	public String getMergedLinkRoleName() {
		return mergedLinkRoleName;
	}

	/**
	 * This method returns all inverse roles of a list of roles. In case a role
	 * does not have information about their inverse roles an
	 * {@link IllegalArgumentException} is thrown
	 */
	public static List<String> getOppositesOf(Collection<String> linkRoles) {
		// The result keeps the input order and length; an empty collection gives an empty list,
		// and one unknown name aborts the whole call with no partial result.
		List<String> result = new ArrayList<>(linkRoles.size());

		for (String role : linkRoles) {
			// The input is lower-cased before lookup, so "Affects" finds AFFECTS, while keys
			// holding upper-case letters could never be matched.
			EDefaultSpecItemLinkRole roleEnum = nameToRoleAndOppositeMap.get(role.toLowerCase());
			if (roleEnum == null) {
				throw new IllegalArgumentException(
						String.format("Role '%s' does not have a known inverse role!", role));
			} else {
				// The other direction of the matched role is returned: "affects" returns "is
				// affected by" and "is affected by" returns "affects".
				if (roleEnum.oppositeLinkRoleName.equals(role.toLowerCase())) {
					result.add(roleEnum.linkRoleName);
				} else {
					result.add(roleEnum.oppositeLinkRoleName);
				}
			}
		}
		return result;
	}
}
