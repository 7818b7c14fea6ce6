package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

/** A project index whose store may be mounted into other projects, guarded by store locks. */
public interface IMountableStorageIndex extends IProjectIndex {

	/** Returns the lock of the given name on the store of the index. */
	Lock obtainStoreLock(String name);
}
