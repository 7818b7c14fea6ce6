package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Resolved link information for imported spec items.
 *
 * <ul>
 *   <li>{@code resolvedSpecItemLinks} – resolved links, serialized as {@code resolvedRequirementLinks}.
 *   <li>{@code parentInfos} – flat list of parent spec item metadata.
 * </ul>
 */
public record ImportedLinksAndTypeResolution(
	/**
	 * Map from a string key to the list of resolved links to its targets.
	 */
	@JsonProperty("resolvedRequirementLinks") Map<String, List<SpecItemLink>> resolvedSpecItemLinks,
	@JsonProperty List<SpecItemInfo> parentInfos) {

	/**
	 * Jackson uses this canonical constructor for deserialization, so both record components must
	 * stay annotated to map the JSON names, including the renamed links map.
	 */
	@JsonCreator
	public ImportedLinksAndTypeResolution {
	}
}
