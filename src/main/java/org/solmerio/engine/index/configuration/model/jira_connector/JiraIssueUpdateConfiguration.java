package org.solmerio.engine.index.configuration.model.jira_connector;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Settings that say which Jira destinations get which categories of issue updates. They are read
 * from JSON through the annotated fields.
 */
@ExportToTypeScript
public class JiraIssueUpdateConfiguration implements Serializable {

    /**
     * Name of the issue field that should be updated for issue updates to the description.
     */
    public static final String ISSUE_DESCRIPTION_FIELD_NAME = "description";

    /**
     * Prefix for the issue field names of custom fields. Needs to be added to the ID if the issue's
     * custom field name should be specified directly.
     */
    public static final String CUSTOM_FIELD_ID_PREFIX = "customfield_";

    private static final long serialVersionUID = 1L;

    /**
     * Interact with Jira destinations identified by these names
     */
    @JsonProperty("destinations")
    private Set<String> destinations = Collections.emptySet();

    /**
     * Define which kind of information should be added to a Jira issue
     */
    @JsonProperty("categories")
    private Set<EJiraIssueUpdateCategory> categories = Collections.emptySet();

    /**
     * Marker for configuration DTO de-serialization. Only the Jackson de-serializer should use this
     * constructor.
     */
    @SuppressWarnings("unused")
    public JiraIssueUpdateConfiguration() {
        // marker to enable Jackson
    }

    /**
     * The sets are stored as given, not copied. Passing null replaces the empty default, so the
     * getters can then return null.
     */
    public JiraIssueUpdateConfiguration(Set<String> destinations, Set<EJiraIssueUpdateCategory> categories) {
        this.destinations = destinations;
        this.categories = categories;
    }

    /**
     * Returns the stored set itself. The default empty sets are immutable, so adding to them
     * throws.
     */
    public Set<String> getDestinations() {
        return destinations;
    }

    public Set<EJiraIssueUpdateCategory> getCategories() {
        return categories;
    }

}
