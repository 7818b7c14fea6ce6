/*
 * Holds a project's record in the shape it had at version 89, built either by Jackson from stored
 * JSON or from an unmigrated record during migration. The conversion gives the project a new
 * internal id, merges the legacy alias, alias list and id into the public ids, and resolves the
 * legacy parent id to an internal id through the project index. Both constructors set public ids
 * through setPublicIds, whose check throws on a null or empty list.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import org.solmerio.engine.index.core.ProjectIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Mirrored at version 89 for migration. */
public class V89ProjectInfoMigrated implements Serializable {

    private static final long serialVersionUID = 1;

    @JsonProperty
    InternalProjectId internalId;

    @JsonProperty
    List<PublicProjectId> publicIds;

    @JsonProperty
    @Nullable
    InternalProjectId parentProjectId;

    @JsonProperty
    String name;

    @JsonProperty
    @Nullable
    String description;

    @JsonProperty
    long creationTimestamp;

    @JsonProperty
    boolean deleting = false;

    @JsonProperty
    boolean reanalyzing = false;

    @JsonProperty
    boolean copyingData = false;

    /**
     * Constructor used for deserialization.
     */
    @JsonCreator
    public V89ProjectInfoMigrated(
            @JsonProperty InternalProjectId internalId,
            @JsonProperty String name,
            @JsonProperty List<PublicProjectId> publicIds,
            @JsonProperty InternalProjectId parentProjectId,
            @JsonProperty String description,
            @JsonProperty long creationTimestamp) {

        this.internalId = internalId;
        // Goes through the setter so that a stored record without public ids fails while being
        // read.
        setPublicIds(publicIds);
        this.name = name;
        this.parentProjectId = parentProjectId;
        this.description = description;
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Copy constructor
     *
     * @see V89ProjectInfoUnmigrated#V89ProjectInfoUnmigrated(V89ProjectInfoMigrated)
     */
    public V89ProjectInfoMigrated(V89ProjectInfoUnmigrated unmigrated, ProjectIndex projectIndex)
            throws StorageException {
        // Every migration gives the project a fresh internal id. The unmigrated object's id is not
        // reused.
        this.internalId = InternalProjectId.create();
        // The single alias is used only when the alias list is null or empty, and it is written
        // back into the unmigrated object. Example: aliases null, alias "foo", id "p1" gives the
        // ids ["foo", "p1"].
        if (CollectionUtils.isNullOrEmpty(unmigrated.aliases) && !StringUtils.isEmpty(unmigrated.alias)) {
            unmigrated.aliases = List.of(unmigrated.alias);
        }
        // Works on a copy, so appending the id does not change the unmigrated aliases list.
        List<String> projectIds = Optional.ofNullable(unmigrated.aliases).map(ArrayList::new).orElseGet(ArrayList::new);
        // Keeps the legacy id as a public id without repeating it when it is already an alias.
        if (!projectIds.contains(unmigrated.id)) {
            projectIds.add(unmigrated.id);
        }
        // The list passed on always holds at least one entry, the legacy id or an alias.
        setPublicIds(PublicProjectId.of(projectIds));
        this.name = unmigrated.name;
        // An empty legacy parent id means the project has no parent, so no lookup is made.
        if (StringUtils.isEmpty(unmigrated.parentProjectId)) {
            this.parentProjectId = null;
        } else {
            // Resolve to the internal id
            this.parentProjectId = projectIndex.resolveToInternalId(unmigrated.parentProjectId);
        }
        this.description = unmigrated.description;
        this.creationTimestamp = unmigrated.creationTimestamp;
    }

    public void setPublicIds(List<PublicProjectId> publicIds) {
        // Guava throws IllegalStateException on a null or empty list. The list is then stored as
        // given, not copied.
        Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds), "At least one public ID needs to be " +
                "provided.");
        this.publicIds = publicIds;
    }
}
