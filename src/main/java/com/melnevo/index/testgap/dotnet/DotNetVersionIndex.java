package com.melnevo.index.testgap.dotnet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Maps the program versions of uploaded .NET debug information to the commits they were uploaded for. */
@Index(name = DotNetVersionIndex.INDEX_NAME, valueClasses = CommitDescriptor.class)
public class DotNetVersionIndex extends SerializationBasedValueIndex<CommitDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dot-net-versions";

	/** Constructor. */
	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/** Returns the commit of the program version, or {@code null} if the version is unknown. */
	public @Nullable CommitDescriptor getVersionCommit(String version) throws StorageException {
		return getValue(version);
	}

	/** Stores the commit of the program version. */
	public void setVersionCommit(String version, CommitDescriptor commit) throws StorageException {
		setValue(version, commit);
	}

	/** Removes the program version. */
	public void removeVersion(String version) throws StorageException {
		removeValue(version);
	}
}
