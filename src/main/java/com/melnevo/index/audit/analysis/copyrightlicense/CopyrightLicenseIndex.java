/*
 * Persists, for each uniform path, the list of license statements found in that file's comments,
 * stored branched and compressed. The updater step in this package writes it, and reading and
 * storage come from the serialization-based value index base class.
 */
package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores per uniform path the license statements ({@link LicenseInfoElement}s) found in the file's comments. */
@Index(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = LicenseInfoElement.class)
public class CopyrightLicenseIndex extends SerializationBasedValueIndexBase<ArrayList<LicenseInfoElement>>
		implements IProjectIndex {

	/** This index' name. */
	public static final String INDEX_NAME = "copyright-licenses";

	// Takes the store the index reads and writes; all storage behaviour comes from the base class.
	public CopyrightLicenseIndex(IStore store) {
		super(store);
	}
}
