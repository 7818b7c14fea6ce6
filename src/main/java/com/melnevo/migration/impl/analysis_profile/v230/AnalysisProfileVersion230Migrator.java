/*
 * Supplies the analysis profile upgrade step that produces version 230 by wrapping the static
 * MIGRATIONS list of MigrationVersion230CppcheckMisraC2025Switch, so this class holds no migration
 * logic of its own.
 */
package com.melnevo.migration.impl.analysis_profile.v230;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.index.migration.MigrationVersion230CppcheckMisraC2025Switch;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 229 to 230 by applying the fixed migration list defined in
 * {@link MigrationVersion230CppcheckMisraC2025Switch}.
 */
public class AnalysisProfileVersion230Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    /**
     * Identifies this step by the version it yields, 230.
     */
    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_230;
    }

    @Override
    public @NonNull IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
        // Every call wraps that same shared list, so editing the list changes what this step does.
        return new JsonMigrator(MigrationVersion230CppcheckMisraC2025Switch.MIGRATIONS);
    }
}
