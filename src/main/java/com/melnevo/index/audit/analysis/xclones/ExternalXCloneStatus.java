/*
 * Mutable, serializable progress record for an external clone run: a headline message, a list of
 * detail lines, a completion flag and a nullable trigger token. Calling setMessage also empties
 * the detail list, so details must be added after the message they belong to.
 */
package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class ExternalXCloneStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String message;

    @JsonProperty
    private final List<String> details = new ArrayList<>();

    @JsonProperty
    private boolean completed = false;

    @JsonProperty
    private @Nullable String triggerToken;

    public ExternalXCloneStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        // Details describe the current message, so a new message starts with no details; call
        // setDetails or addDetails afterwards.
        details.clear();
    }

    public List<String> getDetails() {
        return details;
    }

    public void setDetails(String... details) {
        this.details.clear();
        addDetails(details);
    }

    public void addDetails(String... details) {
        this.details.addAll(Arrays.asList(details));
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Completion only goes one way, since no method sets the flag back to false.
     */
    public void setCompleted() {
        this.completed = true;
    }

    public String getTriggerToken() {
        return triggerToken;
    }

    public void setTriggerToken(String triggerToken) {
        this.triggerToken = triggerToken;
    }
}
