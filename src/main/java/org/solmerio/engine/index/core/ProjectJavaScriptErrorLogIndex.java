/*
 * Declares the compressed project index "project-javascript-error-log", whose entries pair a
 * ShortJavaScriptErrorLog summary with a DetailedJavaScriptErrorLog through LogIndexBase.
 */
package org.solmerio.engine.index.core;

import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The index of the JavaScript errors of the UI concerning a project. */
@Index(name = ProjectJavaScriptErrorLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectJavaScriptErrorLogIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-javascript-error-log";

	/** Constructor. */
	public ProjectJavaScriptErrorLogIndex(IStore store) {
		// The class keeps no state of its own, so the store is only handed on to the base class.
		super(store);
	}
}
