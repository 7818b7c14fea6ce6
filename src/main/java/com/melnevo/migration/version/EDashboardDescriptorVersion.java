package com.melnevo.migration.version;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The versions of the dashboard descriptor file format, oldest first; new versions must be appended. The migrator of
 * a version turns a descriptor of the previous version into this version. It is the class
 * {@code com.melnevo.migration.impl.dashboard.v<N>.DashboardDescriptorVersion<N>Migrator} of version N.
 */
@IndexValueClass
public enum EDashboardDescriptorVersion implements IJsonFileVersion<Void>, MetaIndex.IMetaIndexEntry {

	DASHBOARD_DESCRIPTOR_VERSION_28, DASHBOARD_DESCRIPTOR_VERSION_29, DASHBOARD_DESCRIPTOR_VERSION_30,
	DASHBOARD_DESCRIPTOR_VERSION_31, DASHBOARD_DESCRIPTOR_VERSION_32, DASHBOARD_DESCRIPTOR_VERSION_33,
	DASHBOARD_DESCRIPTOR_VERSION_34, DASHBOARD_DESCRIPTOR_VERSION_35;

	/** The most current version of the file format. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

	@Override
	public IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		int number = Integer.parseInt(name().substring(name().lastIndexOf('_') + 1));
		return VersionMigrators.getMigrator(
				"com.melnevo.migration.impl.dashboard.v" + number + ".DashboardDescriptorVersion" + number + "Migrator",
				this, json, context);
	}
}
