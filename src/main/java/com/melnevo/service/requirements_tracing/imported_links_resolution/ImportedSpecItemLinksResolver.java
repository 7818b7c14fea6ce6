package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Resolves the links and parents of spec items: the linked and parent items are looked up (once for all given spec
 * items), so each link tells whether its target is imported and carries the target's subject and type.
 */
public final class ImportedSpecItemLinksResolver {

	/** The link role of parent links, which are given as parent infos instead. */
	private static final String PARENT_LINK_ROLE = "has parent";

	private ImportedSpecItemLinksResolver() {
		// utility class
	}

	/**
	 * Returns the resolved links and parents of each of the spec items, in their order.
	 *
	 * @param lookup
	 *            returns the spec items for the IDs (in their order, <code>null</code> for unknown IDs)
	 */
	public static List<ImportedLinksAndTypeResolution> resolve(
			FunctionWithException<List<MelnevoIssueId>, List<SpecItem>, StorageException> lookup,
			List<SpecItem> specItems) throws StorageException {
		Set<MelnevoIssueId> referencedIds = new LinkedHashSet<>();
		for (SpecItem specItem : specItems) {
			specItem.getLinkedSpecItems().forEach(referencedIds::addAll);
			referencedIds.addAll(getParentIds(specItem));
		}
		List<MelnevoIssueId> ids = new ArrayList<>(referencedIds);
		List<SpecItem> found = lookup.apply(ids);
		Map<MelnevoIssueId, SpecItem> foundById = new HashMap<>();
		for (int i = 0; i < ids.size(); i++) {
			if (found.get(i) != null) {
				foundById.put(ids.get(i), found.get(i));
			}
		}

		List<ImportedLinksAndTypeResolution> resolutions = new ArrayList<>();
		for (SpecItem specItem : specItems) {
			Map<String, List<SpecItemLink>> links = new LinkedHashMap<>();
			List<String> roles = specItem.getLinkRoles();
			List<List<MelnevoIssueId>> linkedItems = specItem.getLinkedSpecItems();
			for (int i = 0; i < roles.size(); i++) {
				String role = roles.get(i);
				if (PARENT_LINK_ROLE.equals(role)) {
					continue;
				}
				for (MelnevoIssueId linkedId : linkedItems.get(i)) {
					SpecItem target = foundById.get(linkedId);
					links.computeIfAbsent(role, key -> new ArrayList<>()).add(new SpecItemLink(linkedId, role,
							target != null, target == null ? null : target.getTypeInfo(), subjectOf(target)));
				}
			}
			List<SpecItemInfo> parentInfos = getParentIds(specItem).stream().map(foundById::get)
					.map(parent -> new SpecItemInfo(subjectOf(parent), parent == null ? null : parent.getTypeInfo()))
					.toList();
			resolutions.add(new ImportedLinksAndTypeResolution(links, parentInfos));
		}
		return resolutions;
	}

	/** Returns the IDs of the parent and the additional parents of the spec item. */
	private static List<MelnevoIssueId> getParentIds(SpecItem specItem) {
		List<MelnevoIssueId> parents = new ArrayList<>();
		specItem.getParentId().ifPresent(parents::add);
		parents.addAll(specItem.getAdditionalParents());
		return parents.stream().filter(Objects::nonNull).distinct().toList();
	}

	private static @Nullable String subjectOf(@Nullable SpecItem specItem) {
		if (specItem == null) {
			return null;
		}
		return specItem.getSubject();
	}
}
