package com.melnevo.index.issue_reference;

import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The places in the code that reference spec items, by the internal ID of the spec item. While any reference is
 * stored, the key {@value #NON_EMPTY_MARKER_KEY} holds an (empty) entry, so whether there are references at all can
 * be checked with one lookup.
 */
@Index(name = SpecItemCodeReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { SpecItemCodeReference.class })
public class SpecItemCodeReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<SpecItemCodeReference>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-code-references";

	/** The key that marks that references are stored. */
	public static final String NON_EMPTY_MARKER_KEY = "##non-empty##";

	/** Constructor. */
	public SpecItemCodeReferenceIndex(IStore store) {
		super(store);
	}

	/** Returns the code references of the spec item with the given internal ID, or <code>null</code>. */
	public @Nullable ArrayList<SpecItemCodeReference> getSpecItemCodeReferences(String specItemId)
			throws StorageException {
		return getValue(specItemId);
	}

	/** Stores the code references of the spec items (by internal ID), replacing the stored ones. */
	public void setSpecItemCodeReferences(PairList<String, ArrayList<SpecItemCodeReference>> referencesBySpecItem)
			throws StorageException {
		if (referencesBySpecItem.isEmpty()) {
			return;
		}
		setValues(referencesBySpecItem);
		setValue(NON_EMPTY_MARKER_KEY, new ArrayList<>());
	}

	/** Removes the code references of the spec items (by internal ID), and the marker if none remain. */
	public void removeSpecItemCodeReferences(Collection<String> specItemIds) throws StorageException {
		removeValues(specItemIds);
		if (getAllKeys().equals(java.util.List.of(NON_EMPTY_MARKER_KEY))) {
			removeValue(NON_EMPTY_MARKER_KEY);
		}
	}
}
