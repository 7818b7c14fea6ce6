package com.melnevo.service.portfolio;

import com.melnevo.index.portfolio.EQualityGoal;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/**
 * A {@link PortfolioEntryOption} combined with the project it belongs to. This is the unit the portfolio overview's
 * entry selection is queried on.
 */
public record PortfolioEntryQueryRow(
        ProjectInfo project,
        Map<String, String> projectProperties,
        @Nullable String defaultAnalysisProfileName,
        Set<String> analysisProfileNames,
        String entryName,
        PortfolioEntryOption entry
) implements Serializable {

    /**
     * The primary public id of the project.
     */
    public PublicProjectId projectId() {
        // The primary public id is used; any alternative ids are not exposed.
        return project.getPrimaryPublicId();
    }

    public String projectName() {
        return project.getName();
    }

    /**
     * The unique id of the entry.
     */
    public UUID entryId() {
        // Can be null if the entry's id has not been assigned yet.
        return entry.getEntryId();
    }

    public String thresholdProfile() {
        // Returns the raw configured name, which may be "Project Default" rather than a resolved
        // profile.
        return entry.thresholdConfiguration;
    }

    /**
     * The quality goal of the entry.
     */
    public EQualityGoal qualityGoal() {
        return entry.qualityGoal;
    }

    /**
     * The normalized {@link PortfolioEntryOption#organizationPath}.
     */
    public String organizationPath() {
        // Normalized on each call, so filters see "A/B" even when the raw value is "/A//B/".
        return entry.getNormalizedOrganizationPath();
    }
}
