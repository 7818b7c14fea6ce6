package com.melnevo.core.findings;

import org.solmerio.engine.index.configuration.model.FindingDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains the mapping from finding types to categories and assessments. */
@IndexValueClass
public class FindingsSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Finding type id to schema entry. */
	private final Map<String, FindingsSchemaEntry> mappings = new HashMap<>();

	private FindingsSchemaEntry getMapping(String findingTypeId) {
		return mappings.get(findingTypeId);
	}

	/** Add a mapping for a single {@link FindingDescriptor}. */
	public void addMapping(String findingTypeId, FindingDescriptor findingDescriptor) {
		mappings.put(findingTypeId, new FindingsSchemaEntry(findingDescriptor));
	}

	/** Updates category and assessment of finding if there is a mapping defined. */
	public IndexFinding adaptFinding(IndexFinding finding) {
		// A type without a mapping yields null rather than the unchanged finding, so callers drop
		// findings whose type is not in the schema.
		FindingsSchemaEntry mapping = getMapping(finding.getTypeId());

		if (mapping == null) {
			return null;
		}

		ETrafficLightColor color = finding.getAssessment();
		switch (mapping.getFindingEnablement()) {
			case RED:
				color = ETrafficLightColor.RED;
				break;
			case YELLOW:
				color = ETrafficLightColor.YELLOW;
				break;
			case AUTO:
				// keep existing color
				break;
			case OFF:
			case UNDECIDED:
				// Disabled or undecided types are dropped the same way as unmapped ones.
				return null;
			default:
				// Reaching here means a new enablement value was added without handling it; if the
				// assertion does not throw, the finding keeps its original color.
				CCSMAssert.fail("Unknown finding enablement: " + mapping.getFindingEnablement());
		}

		// The input finding is left untouched; only the copy gets the schema's category, group and
		// assessment.
		IndexFinding result = new IndexFinding(finding);
		result.setCategoryName(mapping.getCategory());
		result.setGroupName(mapping.getGroup());
		result.setAssessment(color);
		return result;
	}

	/** Returns the ids of all finding types enabled in this schema. */
	public List<String> getEnabledFindingTypeIds() {
		List<String> enabledFindingTypes = new ArrayList<>();
		for (Map.Entry<String, FindingsSchemaEntry> entry : mappings.entrySet()) {
			// Order of the returned ids follows the hash map and is not stable.
			if (entry.getValue().getFindingEnablement().isEnabled()) {
				enabledFindingTypes.add(entry.getKey());
			}
		}
		return enabledFindingTypes;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		mappings.forEach((key, value) -> builder.append(key).append(" -> ").append(value).append("\n"));
		return builder.toString();
	}
}
