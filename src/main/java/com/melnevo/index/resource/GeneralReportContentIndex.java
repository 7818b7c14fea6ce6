package com.melnevo.index.resource;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the content of the analysis reports of general formats by their paths. */
@Index(name = GeneralReportContentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = ReportContentIndexBase.ReportContent.class)
public class GeneralReportContentIndex extends ReportContentIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "report-contents";

	/** Constructor. */
	public GeneralReportContentIndex(IStore store) {
		super(store);
	}
}
