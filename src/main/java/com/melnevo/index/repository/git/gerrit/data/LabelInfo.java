package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Vote summary for one label; each account field is null when nobody cast that kind of vote.
 */
public class LabelInfo {

    @JsonProperty
    private final String value;
    @JsonProperty
    private final AccountInfo disliked;
    @JsonProperty
    private final AccountInfo recommended;

    /**
     * Creates a LabelInfo object from Gerrit
     */
    @JsonCreator
    public LabelInfo(
            @JsonProperty String value,
            @JsonProperty AccountInfo disliked,
            @JsonProperty AccountInfo recommended
    ) {
        // Values are stored as given; no field is checked for null.
        this.value = value;
        this.disliked = disliked;
        this.recommended = recommended;
    }

    /**
     * @return The value of this label
     */
    public String getValue() {
        return value;
    }

    /**
     * @return The user who voted disliked
     */
    public AccountInfo getDisliked() {
        return disliked;
    }

    /**
     * @return The user who voted recommended
     */
    public AccountInfo getRecommended() {
        return recommended;
    }
}
