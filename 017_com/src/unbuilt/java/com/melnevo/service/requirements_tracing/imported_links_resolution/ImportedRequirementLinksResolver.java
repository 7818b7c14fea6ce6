package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.melnevo.index.requirements_tracing.index.RequirementsIndex;
import com.melnevo.index.requirements_tracing.model.UserResolvedRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This constructs an {@link ImportedLinksResolvedRequirement} from a
 * {@link UserResolvedRequirement}. The resulting requirement also takes into
 * account links to imported requirements, which are not part of the user
 * resolved requirement.
 * 
 */
public class ImportedRequirementLinksResolver {

	/**
	 * Resolves the links of the given requirement and transfers them into a
	 * {@link ImportedLinksResolvedRequirement}.
	 * 
	 * @see UserResolvedRequirement#getLinkedRequirements()
	 */
	public static ImportedLinksResolvedRequirement resolve(RequirementsIndex requirementsIndex,
			UserResolvedRequirement requirement) throws StorageException {
		List<String> linkedRequirementRoles = requirement.getLinkRoles();
		List<String> linkedRequirementIds = requirement.getLinkedRequirements();

		// One batched index lookup for every ID in every entry, including "has parent" entries
		// that the loop below skips. Entries may hold several IDs separated by commas, so " A, B"
		// yields "A" and "B". Null index results are dropped before taking their IDs.
		Set<String> importedRequirementIds = requirementsIndex.getValues(
				linkedRequirementIds.stream().filter(Predicate.not(StringUtils::isEmpty))
						.map(idList -> idList.split(",")).flatMap(Arrays::stream).map(String::trim)
						.collect(Collectors.toList())).stream().filter(Objects::nonNull).map(MelnevoIssue::getId)
				.collect(Collectors.toSet());

		List<RequirementLink> resolvedRequirementLinks = new ArrayList<>();
		for (int i = 0; i < linkedRequirementIds.size(); i++) {
			// Roles and IDs are read by the same index, so both lists must have equal length and
			// matching order. Parent links are left out of the result, and empty entries yield no
			// link.
			if (linkedRequirementRoles.get(i).equals("has parent") || linkedRequirementIds.get(i).isEmpty()) {
				continue;
			}

			// Splitting and trimming must match the lookup above, or contains() would miss IDs
			// that differ only by whitespace. For "A, B" this gives two links with the same role.
			List<String> splitIds = Arrays.stream(linkedRequirementIds.get(i).split(",")).map(String::trim)
					.collect(Collectors.toList());
			for (String splitId : splitIds) {
				RequirementLink requirementLink = new RequirementLink(splitId, linkedRequirementRoles.get(i),
						importedRequirementIds.contains(splitId));
				resolvedRequirementLinks.add(requirementLink);
			}
		}
		return new ImportedLinksResolvedRequirement(requirement, resolvedRequirementLinks);
	}
}
