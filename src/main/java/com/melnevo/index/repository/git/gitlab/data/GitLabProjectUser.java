package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data class for a GitLab project member and its access level.
 */
public class GitLabProjectUser {

    @JsonProperty
    private int id;

    /**
     * The access level is mapped to EAccessLevel by Jackson; how depends on that enum's
     * definition.
     */
    @JsonProperty("access_level")
    private EAccessLevel accessLevel;

    public EAccessLevel getAccessLevel() {
        return accessLevel;
    }

    @Override
    public String toString() {
        return "GitLabProjectUser{" + "id=" + id + ", accessLevel=" + accessLevel + '}';
    }
}
