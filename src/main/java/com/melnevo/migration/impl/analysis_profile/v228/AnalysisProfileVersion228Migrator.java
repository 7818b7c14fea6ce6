package com.melnevo.migration.impl.analysis_profile.v228;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 227 of the analysis profile JSON to version 228. We deleted the 'Allow missing braces for these
 * statements within the body of the conditional/loop' and 'cqse-selection-and-iteration-compound-body' check options
 * for Rust in Melnevo.
 */
public class AnalysisProfileVersion228Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

    @Override
    public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
        return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_228;
    }

    /**
     * Options are deleted only when Rust is the sole language in use that relied on them;
     * otherwise the profile is returned unchanged.
     */
    @Override
    public @NonNull IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) throws MigrationException {
        var languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
        // Profiles without Rust never had these options for Rust, so there is nothing to remove.
        if (!languages.contains("RUST")) {
            // Rust is not included in the analysis profile so we can skip this migration altogether.
            return JsonMigrator.NO_OP_MIGRATOR;
        }

        // Languages that still read these two options; if any of them is in use, the options must
        // stay or those languages lose their settings.
        var remainingLanguages = Set.of("ADA", "CPP", "CPP_MS_CLI", "C", "CS", "JAVA", "JAVASCRIPT", "XTEND",
                "PHP", "OPEN_CL", "GOSU", "GROOVY", "DELPHI", "OSCRIPT", "OBJECTIVE_C", "OBJECTIVE_CPP");
        if (languages.stream().anyMatch(remainingLanguages::contains)) {
            // Since there are languages other than Rust included in this analysis profile that still use these options,
            // we should not delete the options.
            return JsonMigrator.NO_OP_MIGRATOR;
        }

        // Reached only when Rust is in use and none of the remaining languages is.
        return new JsonMigrator(List.of(
                new ConfigurationOptionDeletion("cqse-selection-and-iteration-compound-body", "Error-prone Practices"),
                new ConfigurationOptionDeletion("Allow missing braces for these statements within the body of the conditional/loop", "Error-prone Practices")
        ));
    }
}
