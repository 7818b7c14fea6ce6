/*
 * Supplies the analysis profile upgrade step that produces version 229, made of four option
 * deletions, each naming one option together with the group it is removed from.
 */
package com.melnevo.migration.impl.analysis_profile.v229;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 228 of the analysis profile JSON to version 229. Deletes some check options that are no longer
 * available.
 */
public class AnalysisProfileVersion229Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    /**
     * Identifies this step by the version it yields, 229.
     */
    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_229;
    }

    @Override
    public @NonNull IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
        // The plain options are taken from 'Bad Practice' and 'Error-prone Practices', while their
        // 'premium-' counterparts are listed under 'Possible Bugs', so the four entries name three
        // groups; List.of makes this list unmodifiable.
        return new JsonMigrator(List.of(
                new ConfigurationOptionDeletion("iterators2", "Bad Practice"),
                new ConfigurationOptionDeletion("macroWithSemicolon", "Error-prone Practices"),
                new ConfigurationOptionDeletion("premium-iterators2", "Possible Bugs"),
                new ConfigurationOptionDeletion("premium-macroWithSemicolon", "Possible Bugs")));
    }
}
