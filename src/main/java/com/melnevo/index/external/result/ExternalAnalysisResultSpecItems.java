package com.melnevo.index.external.result;

import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Indicates an external analysis result that contains {@link SpecItem}s. */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultSpecItems extends ExternalAnalysisResultIssueLikeBase<SpecItem> {

	/** (generated) */
	private static final long serialVersionUID = 1L;

	/** The item info. */
	private final List<SpecItem> specItems;

	/** Create a new instance. */
	public ExternalAnalysisResultSpecItems(List<SpecItem> specItems, String connectorId) {
		// The connector id goes to the issue-like base class; this class never reads it itself.
		super(connectorId);
		// The list is kept as passed; later changes made by the caller show up in getData.
		this.specItems = specItems;
	}

	/** {@inheritDoc} */
	@Override
	public List<SpecItem> getData() {
		// Callers get an unmodifiable view, so they cannot change the stored items through this
		// result.
		return CollectionUtils.asUnmodifiable(specItems);
	}
}
