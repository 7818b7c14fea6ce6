package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Maps the application versions of uploaded JavaScript source maps to the commits they were uploaded for. */
@Index(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, valueClasses = CommitDescriptor.class)
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndex<CommitDescriptor>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-map-versions";

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}

	/** Stores the commit of the application version. */
	public void insertVersionTimestamp(String version, CommitDescriptor commit) throws StorageException {
		setValue(version, commit);
	}
}
