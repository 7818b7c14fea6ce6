package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;

import org.jspecify.annotations.NonNull;

/** Lists the file format versions for {@link DashboardTemplateDescriptor}. */
public enum EDashboardTemplateDescriptorVersion implements IJsonFileVersion<Void> {

	/** Version 9 of the dashboard template descriptor file format. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_9 {
		// Version 9 is the only version, so there is nothing older to migrate from and no migrator
		// is ever needed.
		@Override
		public @NonNull JsonMigrator getMigrator(String json, Void context) {
			// Reaching this means a migration was requested although only one version exists.
			throw new UnsupportedOperationException();
		}
	};

	/** The most current version of the file format. */
	public final static EDashboardTemplateDescriptorVersion CURRENT_VERSION = EDashboardTemplateDescriptorVersion
			.values()[EDashboardTemplateDescriptorVersion.values().length - 1];
}
