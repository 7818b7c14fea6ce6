package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.UserResolvedRequirement;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Resolved requirement links which take into account the imported links as well.
 * 
 */
@ExportToTypeScript
public class ImportedLinksResolvedRequirement extends UserResolvedRequirement {
	private static final long serialVersionUID = 1L;

	/**
	 * List of linked Requirements and there roles.
	 * 
	 * @see RequirementLink
	 */
	@JsonProperty("resolvedRequirementLinks")
	private final List<RequirementLink> resolvedRequirementLinks;

	/**
	 * Takes the links from the resolver rather than computing them, so the list order and contents
	 * are exactly those built by ImportedRequirementLinksResolver. No copy is made; the caller's
	 * list is held as given.
	 */
	public ImportedLinksResolvedRequirement(UserResolvedRequirement userResolvedRequirement,
			List<RequirementLink> resolvedRequirementLinks) {
		super(userResolvedRequirement);
		this.resolvedRequirementLinks = resolvedRequirementLinks;
	}
}
