package com.melnevo.migration.version;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The versions of the review agent file format, oldest first; new versions must be appended. The migrator of a version
 * turns a review agent of the previous version into this version. It is the class
 * {@code com.melnevo.migration.impl.review_agent.v<N>.ReviewAgentVersion<N>Migrator} of version N.
 */
@IndexValueClass
public enum EReviewAgentVersion implements IJsonFileVersion<EReviewAgentVersion.Context>, MetaIndex.IMetaIndexEntry {

	/** The first version. */
	REVIEW_AGENT_VERSION_1,

	/** Rule identifiers are no longer part of the prompts. */
	REVIEW_AGENT_VERSION_2;

	/** The most current version of the file format. */
	public static final EReviewAgentVersion CURRENT_VERSION = values()[values().length - 1];

	@Override
	public IJsonMigrator getMigrator(String json, Context context) throws MigrationException {
		int number = ordinal() + 1;
		return VersionMigrators.getMigrator("com.melnevo.migration.impl.review_agent.v" + number
				+ ".ReviewAgentVersion" + number + "Migrator", this, json, context);
	}

	/** Creates the migration context for the given storage system. */
	public static Context context(GlobalStorageSystem globalStorageSystem) {
		return new Context(globalStorageSystem);
	}

	/** The context of review agent migrations: the global storage system holding the review agents. */
	public record Context(GlobalStorageSystem globalStorageSystem) {
	}
}
