/*
 * Names the connector categories, pairing each with a display label and the IConnectorEnum class
 * for that category, and offers every category except SYSTEM_TYPE as the allowed set.
 */
package com.melnevo.core.analysis.configuration.model;

import org.solmerio.engine.index.configuration.model.EIssueTracker;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EConnectorType {

	SYSTEM_TYPE("General System Types", ESystemType.class),
	SOURCE_CODE_REPOSITORY("Source Code Repository", ERepositoryConnector.class),
	ISSUE_TRACKER("Issue Tracker", EIssueTracker.class),
	REQUIREMENTS_MANAGEMENT_TOOL("Requirements Management Tool", ERequirementsManagementTool.class),
	SOFTWARE_COMPOSITION_ANALYSIS_TOOL("Software Composition Analysis (SCA) Tool",
			ESoftwareCompositionAnalysisTool.class);

	public final String displayName;
	public final Class<? extends IConnectorEnum<?>> connectorEnumClass;

	EConnectorType(String name, Class<? extends IConnectorEnum<?>> connectorEnumClass) {
		this.displayName = name;
		this.connectorEnumClass = connectorEnumClass;
	}

	/**
	 * complementOf yields the four other constants; it can run because this field is declared
	 * after the constants are created.
	 */
	private static final EnumSet<EConnectorType> ALLOWED_CONNECTOR_TYPES_FOR_PROJECT_USE = EnumSet
			.complementOf(EnumSet.of(SYSTEM_TYPE));

	/**
	 * A fresh immutable copy keeps callers from changing the shared set and keeps EnumSet's
	 * declaration order.
	 */
	public static Collection<EConnectorType> getAllowedConnectorTypes() {
		return ImmutableSet.copyOf(ALLOWED_CONNECTOR_TYPES_FOR_PROJECT_USE);
	}
}
