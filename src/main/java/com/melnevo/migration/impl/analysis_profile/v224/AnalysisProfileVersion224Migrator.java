/*
 * Supplies the analysis profile upgrade step that produces version 224, made of one option
 * replacement that changes an option's name while it stays in the same group.
 */
package com.melnevo.migration.impl.analysis_profile.v224;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 223 of the analysis profile JSON to version 224.
 */
public class AnalysisProfileVersion224Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    /**
     * Identifies this step by the version it yields, 224.
     */
    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_224;
    }

    @Override
    public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
        // A new migrator with the same fixed replacement is built on every call, whatever profile
        // text is given; 'Bad Practice' is both the source and the target group, so only the
        // option name changes.
        return new JsonMigrator(new IJsonMigration[]{
                // renames the option within the 'Bad Practice' group
                new ConfigurationOptionReplacement("redundant_self_in_closure",
                        "Bad Practice",
                        "redundant_self", "Bad Practice")});
    }
}
