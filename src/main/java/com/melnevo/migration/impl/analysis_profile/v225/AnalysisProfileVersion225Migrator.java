/*
 * Supplies the analysis profile upgrade step that produces version 225, made of two option
 * replacements whose old and new option names are identical, so only the group each option belongs
 * to differs.
 */
package com.melnevo.migration.impl.analysis_profile.v225;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 224 of the analysis profile JSON to version 225.
 */
public class AnalysisProfileVersion225Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    /**
     * Identifies this step by the version it yields, 225.
     */
    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_225;
    }

    @Override
    public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
        // Each entry repeats its option name as the target name, so it moves the option between
        // groups rather than renaming it; the two entries are fixed and rebuilt on each call,
        // whatever profile text is passed in.
        return new JsonMigrator(new IJsonMigration[]{
                // moves the options of the 'Access Control' group to the 'Insufficient Authority Checks' group
                new ConfigurationOptionReplacement("cqse-cds-view-odata-exposure-check",
                        "Access Control",
                        "cqse-cds-view-odata-exposure-check", "Insufficient Authority Checks"),
                new ConfigurationOptionReplacement("Additional custom namespaces",
                        "Access Control",
                        "Additional custom namespaces", "Insufficient Authority Checks")});
    }
}
