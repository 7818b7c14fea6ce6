package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Model for a link between two tracing issues or requirements.
 * 
 */
@ExportToTypeScript
public class RequirementLink {

	/** ID of the linked issue. */
	@JsonProperty("linkedItemId")
	private final String linkedItemId;

	/** Role name of the linked issue. */
	@JsonProperty("roleName")
	private final String roleName;

	/** Imported will be true if the item this is connected to is imported. */
	@JsonProperty("isImported")
	private final boolean isImported;

	/**
	 * The role is copied verbatim from the requirement, so it may be any string, including "has
	 * parent" when built outside the resolver.
	 */
	public RequirementLink(String linkedItemId, String roleName, boolean isImported) {
		this.linkedItemId = linkedItemId;
		this.roleName = roleName;
		this.isImported = isImported;
	}

}
