package com.melnevo.migration.impl.analysis_profile.v226;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 225 of the analysis profile JSON to version 226. Deletes the 'Subclasses of MelnevoUITestBase
 * should use TestWithRetry' option from the CQSE internal checks.
 */
public class AnalysisProfileVersion226Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    /**
     * Identifies version 226 as the result; the input must be at version 225.
     */
    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_226;
    }

    @Override
    public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
        // The option is deleted outright, with no replacement in any other group.
        return new JsonMigrator(new IJsonMigration[]{
                new ConfigurationOptionDeletion("Subclasses of MelnevoUITestBase should use TestWithRetry", "CQSE internal checks")});
    }
}
