package com.melnevo.index.resource;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the content of the compile command reports (compilation databases) by their paths. */
@Index(name = CompileCommandReportContentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = ReportContentIndexBase.ReportContent.class)
public class CompileCommandReportContentIndex extends ReportContentIndexBase {

	/** The name of the index. */
	public static final String INDEX_NAME = "compile-command-report-contents";

	/** Constructor. */
	public CompileCommandReportContentIndex(IStore store) {
		super(store);
	}
}
