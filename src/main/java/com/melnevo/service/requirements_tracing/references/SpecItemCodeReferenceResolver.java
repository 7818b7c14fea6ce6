package com.melnevo.service.requirements_tracing.references;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Resolves the code references of spec items.
 */
public final class SpecItemCodeReferenceResolver {

	private SpecItemCodeReferenceResolver() {
		// utility class
	}

	/** Returns the code references of each of the spec items, in their order. */
	public static List<ReferenceResolution> resolve(SpecItemCodeReferenceIndex codeReferenceIndex,
			List<SpecItem> specItems) throws StorageException {
		List<ArrayList<SpecItemCodeReference>> references = codeReferenceIndex
				.getValues(CollectionUtils.map(specItems, SpecItem::getIdAsString));
		return CollectionUtils.map(references,
				found -> new ReferenceResolution(found == null ? List.of() : CollectionUtils.sort(found)));
	}
}
