package com.melnevo.migration.impl.analysis_profile.v227;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 226 of the analysis profile JSON to version 227. Deletes the '@CheckOption attributes must not be
 * final' option from the CQSE internal checks.
 */
public class AnalysisProfileVersion227Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    /**
     * Identifies version 227 as the result; the input must be at version 226.
     */
    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_227;
    }

    @Override
    public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
        // A single deletion from the 'CQSE internal checks' group, leaving the other groups
        // unchanged.
        return new JsonMigrator(new IJsonMigration[]{
                new ConfigurationOptionDeletion("@CheckOption attributes must not be final", "CQSE internal checks")});
    }
}
