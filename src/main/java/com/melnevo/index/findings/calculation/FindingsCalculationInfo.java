package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * The context needed for calculations on findings: the project (its public ID), its storage system and the index
 * layer (for cross-project lookups, e.g. spec item branches).
 */
public record FindingsCalculationInfo(PublicProjectId projectId, ProjectStorageSystem projectStorageSystem,
		IndexLayer indexLayer) {
}
