/*
 * Holds the result of comparing one project between a local and a remote instance. The base class
 * receives the contributor and three entry lists: entries only in the local instance, entries only
 * in the remote instance, and differing entries. This class adds only the project name, and
 * Jackson restores instances through the annotated constructor.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Result of comparing a project's data in two different Melnevo instances.
 */
@IndexValueClass
public final class ProjectComparisonResult extends InstanceComparisonResultBase {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the compared project; it is serialized and returned unchanged by getProject.
     */
    @JsonProperty
    private final String project;

    /** Creates a new result */
    @JsonCreator
    public ProjectComparisonResult(@JsonProperty String contributor, @JsonProperty String project,
                                   @JsonProperty List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance,
                                   @JsonProperty List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance,
                                   @JsonProperty List<InstanceComparisonDiffEntryBase<?>> diffs) {
        // The lists are handed to the base class as given; this constructor does no null or
        // emptiness checks of its own.
        super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
        this.project = project;
    }

    @Override
    public String getProject() {
        return project;
    }

    /**
     * Builds the text by reflection over the fields, so new fields show up without changes here.
     */
    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
