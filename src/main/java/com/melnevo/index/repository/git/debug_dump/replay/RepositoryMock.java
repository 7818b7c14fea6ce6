/*
 * Fake JGit repository that GitMainRepositoryMock returns during replay. Construction borrows an
 * in-memory builder, getRefDatabase hands out a RefDatabaseMock, and the other overridden
 * accessors throw NotImplementedException, so code that needs objects or configuration fails fast.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import java.io.IOException;

import org.apache.commons.lang3.NotImplementedException;
import org.eclipse.jgit.attributes.AttributesNodeProvider;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.ReflogReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class RepositoryMock extends Repository {
	/**
	 * Passing an in-memory builder to the base constructor lets Repository set up its fields
	 * without a directory on disk.
	 */
	public RepositoryMock() {
		// create an arbitrary repository as our fake to make getDirectory() etc not fail
		super(new InMemoryRepository.Builder());
	}

	public void create(boolean bare) throws IOException {
		// there is no actual git repository we can use to create
	}

	public String getIdentifier() {
		throw new NotImplementedException();
	}

	@Override
	public ObjectDatabase getObjectDatabase() {
		throw new NotImplementedException();
	}

	@Override
	public RefDatabase getRefDatabase() {
		// Each call returns a new RefDatabaseMock; the mock keeps no state, so these instances are
		// interchangeable.
		return new RefDatabaseMock();
	}

	@Override
	public StoredConfig getConfig() {
		throw new NotImplementedException();
	}

	public AttributesNodeProvider createAttributesNodeProvider() {
		throw new NotImplementedException();
	}

	public void scanForRepoChanges() {
		throw new NotImplementedException();
	}

	public void notifyIndexChanged(boolean internal) {
		throw new NotImplementedException();
	}

	public ReflogReader getReflogReader(String refName) {
		throw new NotImplementedException();
	}

}
