package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Contains the implementation of a test, e.g. a test method.
 */
@IndexValueClass
public class TestImplementation implements Serializable {

    /**
     * The class is stored in an index and serialized, so field changes must keep stored values
     * readable.
     */
    private static final long serialVersionUID = 1L;

    /** The logical name of the test (e.g. the name of the JUnit test method, including class name and parameters). */
    @JsonProperty
    protected @NonNull String name;

    /** The location of the test code in the repository. */
    @JsonProperty
    protected @NonNull TextRegionLocation location;

    /**
     * Same region as location but widened to include the test's leading comment.
     */
    @JsonProperty
    protected @NonNull TextRegionLocation locationWithComment;

    /**
     * The timestamp of the last change of the implementation hash of this test.
     */
    @JsonIgnore
    private long lastImplementationHashChangedTimestamp;

    /**
     * Compared across commits to detect that the test body changed, which drives the timestamp
     * above.
     */
    @JsonProperty
    protected @NonNull String implementationHash;

    public TestImplementation(@NonNull String name, @NonNull String implementationHash,
                              @NonNull TextRegionLocation location, @NonNull TextRegionLocation locationWithComment) {
        this.name = name;
        this.location = location;
        this.locationWithComment = locationWithComment;
        this.implementationHash = implementationHash;
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull TextRegionLocation getLocation() {
        return location;
    }

    public @NonNull TextRegionLocation getLocationWithComment() {
        return locationWithComment;
    }

    public long getLastImplementationHashChangedTimestamp() {
        return lastImplementationHashChangedTimestamp;
    }

    public void setLastImplementationHashChangedTimestamp(long lastImplementationHashChangedTimestamp) {
        this.lastImplementationHashChangedTimestamp = lastImplementationHashChangedTimestamp;
    }

    public @NonNull String getImplementationHash() {
        return implementationHash;
    }
}
