package com.melnevo.index.resource;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the content of the SAP statement coverage (SCOV) reports by their paths. */
@Index(name = SapScovReportContentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = ReportContentIndexBase.ReportContent.class)
public class SapScovReportContentIndex extends ReportContentIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "sap-scov-report-contents";

	/** Constructor. */
	public SapScovReportContentIndex(IStore store) {
		super(store);
	}
}
