package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A diff entry in which improved values for the remote instance are considered acceptable (i.e. not regarded as a
 * deviation between the instances).
 */
@IndexValueClass
public class PredefinedImprovedInstanceComparisonDiffEntry extends InstanceComparisonDiffEntryBase<String> {

    /**
     * If concatenated highlights are found in the markdown, the highlighted regions are adjacent. They should
     * be concatenated into a single region.
     */
    private static final Pattern CONCATENATED_MARKDOWN_HIGHLIGHTS = Pattern.compile("](\\s+)\\[");

    private static final long serialVersionUID = 1L;

    /**
     * If the values from remoteValue are only acceptable, if they are larger (e.g. for coverage metrics)
     */
    @JsonProperty
    protected final boolean onlyImprovement;

    @JsonCreator
    public PredefinedImprovedInstanceComparisonDiffEntry(@JsonProperty String name, @JsonProperty String localValue,
                                                         @JsonProperty String remoteValue,
                                                         @JsonProperty InstanceComparisonDiffEntryExamples examples,
                                                         @JsonProperty boolean onlyImprovement,
                                                         @JsonProperty boolean withinAcceptedDeviations) {
        super(name, examples, localValue, remoteValue, withinAcceptedDeviations);
        this.onlyImprovement = onlyImprovement;
    }

    /**
     * Constructs an {@link PredefinedImprovedInstanceComparisonDiffEntry} without example differences from two values
     * to compare.
     */
    public static PredefinedImprovedInstanceComparisonDiffEntry fromObject(String name, Object localValue,
                                                                           Object remoteValue,
                                                                           boolean onlyImprovement) {
        return fromObject(name, localValue, remoteValue, InstanceComparisonDiffEntryExamples.EMPTY,
                onlyImprovement, false);
    }

    /**
     * Constructs an {@link PredefinedImprovedInstanceComparisonDiffEntry} from two values to compare. The values will be
     * converted their string representations by using {@link Object#toString()}.
     */
    public static PredefinedImprovedInstanceComparisonDiffEntry fromObject(String name, @Nullable Object localValue,
                                                                           @Nullable Object remoteValue,
                                                                           InstanceComparisonDiffEntryExamples examples,
                                                                           boolean onlyImprovement,
                                                                           boolean withinAcceptedDeviations) {
        return fromObject(name, localValue, remoteValue, examples, onlyImprovement, withinAcceptedDeviations, true);
    }

    /**
     * Constructs an {@link PredefinedImprovedInstanceComparisonDiffEntry} from two values to compare. The values will be
     * converted their string representations by using {@link Object#toString()}.
     */
    public static PredefinedImprovedInstanceComparisonDiffEntry fromObject(String name, @Nullable Object localValue,
                                                                           @Nullable Object remoteValue,
                                                                           InstanceComparisonDiffEntryExamples examples,
                                                                           boolean onlyImprovement,
                                                                           boolean withinAcceptedDeviations,
                                                                           boolean ignoreWhitespace) {
        // String.valueOf turns a null value into the text "null", so both strings are always
        // non-null here; the null cases are overwritten below.
        String local = String.valueOf(localValue);
        String remote = String.valueOf(remoteValue);

        // Only when both sides exist is a line diff run; otherwise the whole text is escaped
        // without any highlights.
        if (localValue != null && remoteValue != null) {
            DiffDescription diff = performDiff(local, remote, ignoreWhitespace);
            local = highlightChangeRegions(local, diff.getLeftChangeRegions());
            remote = highlightChangeRegions(remote, diff.getRightChangeRegions());
        } else {
            local = StringUtils.escapeMarkdownChars(local);
            remote = StringUtils.escapeMarkdownChars(remote);
        }

        // Runs after escaping so the placeholder is stored as is and never escaped or highlighted.
        if (localValue == null) {
            local = "<not found>";
        }
        if (remoteValue == null) {
            remote = "<not found>";
        }
        return new PredefinedImprovedInstanceComparisonDiffEntry(name, local, remote, examples, onlyImprovement,
                withinAcceptedDeviations);
    }

    /**
     * With ignoreWhitespace set, lines differing only in whitespace are not reported as change
     * regions.
     */
    private static DiffDescription performDiff(String local, String remote, boolean ignoreWhitespace) {
        LineBasedDiffer differ = new LineBasedDiffer(ignoreWhitespace);
        return differ.performDiff(local, remote);
    }

    /**
     * Wraps each changed region in square brackets and escapes all text, so only the brackets
     * added here act as markdown. Change regions are a flat list of start/end offsets into text,
     * e.g. [2, 5, 9, 12] marks text[2,5) and text[9,12).
     */
    private static String highlightChangeRegions(String text, List<Integer> changeRegions) {
        if (changeRegions.isEmpty()) {
            // There is no change, return the text without any highlights
            return StringUtils.escapeMarkdownChars(text);
        }
        // An odd count would leave a start offset with no end.
        Preconditions.checkArgument(changeRegions.size() % 2 == 0,
                "Invalid change regions given (must be even): %s", changeRegions);
        StringBuilder newValue = new StringBuilder();
        // append beginning unchanged part
        newValue.append(StringUtils.escapeMarkdownChars(text.substring(0, changeRegions.get(0))));
        // Steps by two so i is always a region start and i + 1 its end.
        for (int i = 0; i < changeRegions.size() - 1; i += 2) {
            int regionStart = changeRegions.get(i);
            int regionEnd = changeRegions.get(i + 1);

            // The first gap before the first region was appended above, so only later gaps are
            // added here.
            if (i > 0) {
                int previousRegionEnd = changeRegions.get(i - 1);
                // add the unchanged region between the current change and the last change to have full control over the addition of highlighting.
                newValue.append(StringUtils.escapeMarkdownChars(text.substring(previousRegionEnd, regionStart)));
            }

            // add the changed parts as markdown link without the ()-part, such that the diff is only highlighted
            newValue.append("[");
            // The region text is escaped so brackets inside it cannot close the highlight early.
            newValue.append(StringUtils.escapeMarkdownChars(text.substring(regionStart, regionEnd)));
            newValue.append("]");
        }
        // now append the final unchanged region at the end
        newValue.append(StringUtils.escapeMarkdownChars(text.substring(Iterables.getLast(changeRegions))));

        // replace concatenated highlights with a single highlight
        return StringUtils.replaceAll(newValue.toString(), CONCATENATED_MARKDOWN_HIGHLIGHTS, "$1");
    }

    /**
     * Tells the comparison that the remote value may only be larger, not merely different, to be
     * acceptable.
     */
    @Override
    public boolean isOnlyImprovement() {
        return onlyImprovement;
    }

    /**
     * The name and examples are left out, so entries with the same values and flags compare equal
     * even when their names differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PredefinedImprovedInstanceComparisonDiffEntry that = (PredefinedImprovedInstanceComparisonDiffEntry) o;
        return onlyImprovement == that.onlyImprovement && withinAcceptedDeviations == that.withinAcceptedDeviations
                && Objects.equals(localValue, that.localValue) && Objects.equals(remoteValue, that.remoteValue);
    }

    /**
     * Uses the same fields as equals, keeping equal entries hash-equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(localValue, remoteValue, onlyImprovement, withinAcceptedDeviations);
    }

    @Override
    public String toString() {
        return "PredefinedImprovedInstanceComparisonDiffEntry{" +
                "onlyImprovement=" + onlyImprovement +
                ", name='" + name + '\'' +
                ", examples=" + examples +
                ", localValue=" + localValue +
                ", remoteValue=" + remoteValue +
                ", withinAcceptedDeviations=" + withinAcceptedDeviations +
                '}';
    }
}
