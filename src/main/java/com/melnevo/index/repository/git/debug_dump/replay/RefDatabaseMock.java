/*
 * Stands in for a JGit ref database while a debug dump is replayed. Lifecycle calls do nothing,
 * and peel passes an already peeled ref through unchanged. Every lookup and update method throws
 * NotImplementedException, so any replay path that reaches one fails immediately.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.ReflogReader;

public class RefDatabaseMock extends RefDatabase {
	public void create() throws IOException {
		// not needed, because we do not have a git repository
	}

	public void close() {
		// there is no git repository to close
	}

	@Override
	public Ref peel(Ref ref) {
		// Nothing can be peeled without git objects, so the precondition is that ref.isPeeled() is
		// already true; the same instance is returned.
		CCSMAssert.isTrue(ref.isPeeled(), "Assuming that ref is already peeled!");
		return ref;
	}

	public boolean isNameConflicting(String name) {
		throw new NotImplementedException();
	}

	public RefUpdate newUpdate(String name, boolean detach) {
		throw new NotImplementedException();
	}

	public RefRename newRename(String fromName, String toName) {
		throw new NotImplementedException();
	}

	public Ref exactRef(String name) {
		throw new NotImplementedException();
	}

	public ReflogReader getReflogReader(Ref ref) throws IOException {
		throw new NotImplementedException();
	}

	public Map<String, Ref> getRefs(String prefix) {
		throw new NotImplementedException();
	}

	@Override
	public List<Ref> getAdditionalRefs() {
		throw new NotImplementedException();
	}
}
