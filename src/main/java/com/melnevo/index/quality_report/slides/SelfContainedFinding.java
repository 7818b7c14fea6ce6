/*
 * Captures a tracked finding together with the formatted code element it sits in, so the finding
 * can be serialized with Jackson and Java serialization without looking anything up later. The
 * static from factory copies id, timestamp, birth and death commits, secondary locations, message
 * and assessment from the TrackedFinding. It pairs them with a FindingContent built from the
 * element info and a FindingLocation built from the primary location. Outside Jackson, from is the
 * way to obtain an instance, since the constructor is private. getRawStartLine and getRawEndLine
 * read back through the stored location.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A finding that carries its own code content and location, so that it can be stored in a report (and its backup)
 * together with a code snippet.
 */
@IndexValueClass(containedInBackup = true)
public class SelfContainedFinding implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Shared by the field annotation and the creator parameter so that both use the same JSON key
     * for the death commit.
     */
    private static final String DEATH_PROPERTY = "death";

    @JsonProperty
    private final String id;

    @JsonProperty
    private final long analysisTimestamp;

    @JsonProperty
    private final CommitDescriptor birthCommit;

    /**
     * May be null, since it is copied from the tracked finding's death commit.
     */
    @JsonProperty(DEATH_PROPERTY)
    private final @Nullable CommitDescriptor death;

    @JsonProperty
    private final FindingContent content;

    @JsonProperty
    private final FindingLocation location;

    /**
     * Nullable; the list passed in is stored as is, with no copy made here.
     */
    @JsonProperty
    private final @Nullable List<ElementLocation> secondaryLocations;

    @JsonProperty
    private final String message;

    @JsonProperty
    private final @Nullable ETrafficLightColor assessment;

    /**
     * The parameter order puts secondaryLocations before location, unlike the field order; from
     * relies on this order, so keep both in step when adding parameters.
     */
    @JsonCreator
    private SelfContainedFinding(
            @JsonProperty String id,
            @JsonProperty long analysisTimestamp,
            @JsonProperty CommitDescriptor birthCommit,
            @JsonProperty(DEATH_PROPERTY) @Nullable CommitDescriptor death,
            @JsonProperty FindingContent content,
            @JsonProperty @Nullable List<ElementLocation> secondaryLocations,
            @JsonProperty FindingLocation location,
            @JsonProperty String message,
            @JsonProperty @Nullable ETrafficLightColor assessment
    ) {
        this.id = id;
        this.analysisTimestamp = analysisTimestamp;
        this.birthCommit = birthCommit;
        this.death = death;
        this.content = content;
        this.location = location;
        this.secondaryLocations = secondaryLocations;
        this.message = message;
        this.assessment = assessment;
    }

    /**
     * Returns null when the primary location was not a TextRegionLocation, so unboxing the result
     * to int would throw.
     */
    public Integer getRawStartLine() {
        return location.rawStartLine;
    }

    public Integer getRawEndLine() {
        return location.rawEndLine;
    }

    /**
     * finding.getLocation() must be non-null, because forElementLocation calls getUniformPath on
     * it unconditionally.
     */
    public static SelfContainedFinding from(TrackedFinding finding, FormattedTokenElementInfo elementInfo) {
        FindingContent content = new FindingContent(elementInfo);
        FindingLocation location = FindingLocation.forElementLocation(finding.getLocation());
        return new SelfContainedFinding(
                finding.getId(),
                finding.getAnalysisTimestamp(),
                finding.getBirthCommit(),
                finding.getDeathCommit(),
                content,
                finding.getSecondaryLocations(),
                location,
                finding.getMessage(),
                finding.getAssessment()
        );
    }

    /**
     * Snippet payload: language name, plain text, per-token style indices and the element's
     * uniform path.
     */
    @IndexValueClass(containedInBackup = true)
    public static class FindingContent implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        @JsonProperty
        private final String language;

        @JsonProperty
        private final String text;

        /**
         * Style indices taken from getTokenStyleIndices of the element info, used alongside the
         * text.
         */
        @JsonProperty
        private final List<Integer> tokens;

        @JsonProperty
        private final String uniformPath;

        @JsonCreator
        private FindingContent(
                @JsonProperty String language,
                @JsonProperty String text,
                @JsonProperty List<Integer> tokens,
                @JsonProperty String uniformPath
        ) {
            this.language = language;
            this.text = text;
            this.tokens = tokens;
            this.uniformPath = uniformPath;
        }

        /**
         * Stores the language as its enum constant name via name(), so JSON holds a string rather
         * than the enum.
         */
        public FindingContent(FormattedTokenElementInfo elementInfo) {
            this(elementInfo.getLanguage().name(), elementInfo.getText(), elementInfo.getTokenStyleIndices(),
                    elementInfo.getUniformPath()
            );
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Primary location reduced to a path plus optional raw line range; private, so it is only
     * built through forElementLocation or Jackson.
     */
    @IndexValueClass(containedInBackup = true)
    private static class FindingLocation implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        @JsonProperty
        private final String uniformPath;

        @JsonProperty
        private final @Nullable Integer rawStartLine;

        @JsonProperty
        private final @Nullable Integer rawEndLine;

        @JsonCreator
        private FindingLocation(
                @JsonProperty String uniformPath,
                @JsonProperty @Nullable Integer rawStartLine,
                @JsonProperty @Nullable Integer rawEndLine) {
            this.uniformPath = uniformPath;
            this.rawStartLine = rawStartLine;
            this.rawEndLine = rawEndLine;
        }

        private static FindingLocation forElementLocation(ElementLocation location) {
            Integer rawStartLine = null;
            Integer rawEndLine = null;
            if (location instanceof TextRegionLocation) {
                rawStartLine = ((TextRegionLocation) location).getRawStartLine();
                rawEndLine = ((TextRegionLocation) location).getRawEndLine();
            }
            return new FindingLocation(location.getUniformPath(), rawStartLine, rawEndLine);
        }
    }
}
