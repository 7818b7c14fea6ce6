package org.solmerio.engine.index.configuration.model.jira_connector;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Configuration for Jira to select a branch or auto-select one from the Jira issue.
 */
@ExportToTypeScript
public class JiraIssueUpdateTgaBranchConfiguration implements Serializable {

    /**
     * Keep this value unless the serialized form changes, or stored instances stop deserializing.
     */
    private static final long serialVersionUID = 1;

    /**
     * If true the branch is auto selected, if false the {@link #branchName} is used.
     */
    @JsonProperty("autoSelectBranch")
    private boolean autoSelectBranch = true;

    /**
     * Branch to use if {@link #autoSelectBranch} is false.
     */
    @JsonProperty("branchName")
    private @Nullable String branchName = null;

    /**
     * Defaults to auto selection with no branch; needed for JSON deserialization.
     */
    public JiraIssueUpdateTgaBranchConfiguration() {

    }

    /**
     * branchName may be null, which is expected when autoSelectBranch is true.
     */
    public JiraIssueUpdateTgaBranchConfiguration(boolean autoSelectBranch, @Nullable String branchName) {
        this.autoSelectBranch = autoSelectBranch;
        this.branchName = branchName;
    }

    public boolean isAutoSelectBranch() {
        return autoSelectBranch;
    }

    /**
     * Only meaningful when isAutoSelectBranch returns false; may be null otherwise.
     */
    public @Nullable String getBranchName() {
        return branchName;
    }
}
