/*
 * For storage version 75, gives two serialized classes of each stored value their new fully
 * qualified names through the base class's pool-level migrate hook. Both classes were nested in
 * VoteRecordingIndex. The new names make VotingRecord a top-level class and nest EVotingState
 * inside it.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Update packages and names of {@link com.melnevo.index.merge_request.voting.VotingRecord} and {@link com.melnevo.index.merge_request.voting.VotingRecord.EVotingState}.
 */
public class MigrateVersion75VotingRecord extends SerializedValueMigratorBase {

	public MigrateVersion75VotingRecord()
	{
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V75;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass record = entityPool.findClass("com.melnevo.index.repository.git.common.VoteRecordingIndex$VotingRecord");
		// The dollar sign marks nesting in these binary names, and the new name has none, so
		// VotingRecord becomes top-level.
		record.setName("com.melnevo.index.merge_request.voting.VotingRecord");

		SerializedClass state = entityPool.findClass("com.melnevo.index.repository.git.common.VoteRecordingIndex$EVotingState");
		// EVotingState now lives under VotingRecord, which matches the VotingRecord.EVotingState
		// reference in the class comment.
		state.setName("com.melnevo.index.merge_request.voting.VotingRecord$EVotingState");
	}
}
