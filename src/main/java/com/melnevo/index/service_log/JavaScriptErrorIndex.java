/*
 * Defines a compressed global index named "javascript-error-index" that pairs a short JavaScript
 * error log with its detailed log. Storage logic is inherited from LogIndexBase. The class also
 * publishes ERROR as the fixed log level for JavaScript error entries.
 */
package com.melnevo.index.service_log;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Stores pairs of short and detailed JavaScript error logs. */
@Index(name = JavaScriptErrorIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class JavaScriptErrorIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IGlobalIndex {

	/** Log level for JavaScript error entries. */
	public static final ELogLevel JS_LOG_LEVEL = ELogLevel.ERROR;

	/** Name of the index. */
	public static final String INDEX_NAME = "javascript-error-index";

	/**
	 * The store goes straight to the base class; this class adds no state of its own.
	 */
	public JavaScriptErrorIndex(IStore store) {
		super(store);
	}
}
