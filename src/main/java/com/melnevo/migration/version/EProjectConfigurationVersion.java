package com.melnevo.migration.version;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The versions of the project configuration file format, oldest first; new versions must be appended. The migrator of
 * a version turns a configuration of the previous version into this version. It is the class
 * {@code com.melnevo.migration.impl.project_configuration.v<N>.ProjectConfigurationVersion<N>Migrator} of version N.
 * Version 44 (code scopes) is the oldest one that can be migrated.
 */
@IndexValueClass
public enum EProjectConfigurationVersion implements IJsonFileVersion<Void>, MetaIndex.IMetaIndexEntry {

	PROJECT_CONFIGURATION_VERSION_44, PROJECT_CONFIGURATION_VERSION_45, PROJECT_CONFIGURATION_VERSION_46,
	PROJECT_CONFIGURATION_VERSION_47, PROJECT_CONFIGURATION_VERSION_48, PROJECT_CONFIGURATION_VERSION_49,
	PROJECT_CONFIGURATION_VERSION_50, PROJECT_CONFIGURATION_VERSION_51, PROJECT_CONFIGURATION_VERSION_52,
	PROJECT_CONFIGURATION_VERSION_53, PROJECT_CONFIGURATION_VERSION_54, PROJECT_CONFIGURATION_VERSION_55,
	PROJECT_CONFIGURATION_VERSION_56, PROJECT_CONFIGURATION_VERSION_57, PROJECT_CONFIGURATION_VERSION_58,
	PROJECT_CONFIGURATION_VERSION_59, PROJECT_CONFIGURATION_VERSION_60, PROJECT_CONFIGURATION_VERSION_61,
	PROJECT_CONFIGURATION_VERSION_62, PROJECT_CONFIGURATION_VERSION_63, PROJECT_CONFIGURATION_VERSION_64,
	PROJECT_CONFIGURATION_VERSION_65, PROJECT_CONFIGURATION_VERSION_66, PROJECT_CONFIGURATION_VERSION_67,
	PROJECT_CONFIGURATION_VERSION_68, PROJECT_CONFIGURATION_VERSION_69, PROJECT_CONFIGURATION_VERSION_70;

	/** The most current version of the file format. */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

	@Override
	public IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		int number = Integer.parseInt(name().substring(name().lastIndexOf('_') + 1));
		return VersionMigrators.getMigrator("com.melnevo.migration.impl.project_configuration.v" + number
				+ ".ProjectConfigurationVersion" + number + "Migrator", this, json, context);
	}
}
