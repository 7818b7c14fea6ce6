package com.melnevo.core.analysis.trigger;

/**
 * Marks analysis steps that exist once per connector of a project (and are identified by the connector's id).
 */
public interface IConnectorSpecificAnalysisStep {
	// marker
}
