package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.collections.ListMap;

/** Base analysis for single comment based findings. */
public abstract class CommentFindingAnalysisBase extends CommentClassificationAnalysisBase {

    /** The {@link IndexFinding} category name */
    private static final String CATEGORY_NAME = "Comments";

    /** The specific finding group/name for this analysis */
    private final String findingGroup;

    /** Stores created findings in a {@link ListMap} using their uniform paths */
    private final ListMap<String, IndexFinding> findings = new ListMap<>();

    /**
     * Create a new {@link CommentFindingAnalysisBase} with the supplied
     * findingGroup
     */
    protected CommentFindingAnalysisBase(String findingGroup) {
        this.findingGroup = findingGroup;
    }

    /**
     * Compute the {@link TextRegionLocation} for the {@link Comment} from the
     * comment's token.
     */
    private TextRegionLocation createTextRegionLocation(Comment comment) {
        int position = comment.getTokenIndex();
        // Only the token at the comment's own token index defines the region, so the location
        // spans that single token.
        IToken token = comment.getTokens().get(position);
        int startOffset = token.getOffset();
        int endOffset = token.getEndOffset();

        int startLine = lineOffsetConverter
                .getLine(startOffset);
        int endLine = lineOffsetConverter.getLine(endOffset);

        return new TextRegionLocation(comment.getElementUniformPath(),
                comment.getElementUniformPath(), startOffset, endOffset,
                startLine, endLine);
    }

    /**
     * Compute the {@link TextRegionLocation} for a line within the
     * {@link Comment}.
     */
    private TextRegionLocation createTextLineLocation(Comment comment, int line) {

        TextRegionLocation regionLocation = createTextRegionLocation(comment);

        // Splitting on "\n" alone keeps any "\r" inside its line and counts it in the length, so
        // offsets still line up. The line is zero-based and must be below the line count, or the
        // array access throws.
        String[] commentLines = comment.getRawCommentText().split("\n");

        // + 1 for the line break removed by split
        int lineOffset = 0;
        // This assumes the raw text starts at the token's start offset. For lines "// ab" and "//
        // c", line 1 starts 5 + 1 = 6 characters in.
        for (int i = 0; i < line; i++) {
            lineOffset += commentLines[i].length() + 1;
        }

        int startOffset = regionLocation.getRawStartOffset() + lineOffset;
        // The location covers one line, so its start and end line are the same.
        int rawLine = lineOffsetConverter.getLine(startOffset);

        return new TextRegionLocation(comment.getElementUniformPath(),
                comment.getElementUniformPath(), startOffset, startOffset
                        + commentLines[line].length(), rawLine, rawLine);
    }

    /** Create a finding for the comment on the supplied {@link TextRegionLocation}. */
    private IndexFinding createFinding(Comment comment, String message,
            TextRegionLocation location) {
        IndexFinding finding = new IndexFinding(findingGroup, CATEGORY_NAME,
                message, location);

        // Findings pile up per element path, and nothing in this class clears them.
        findings.add(comment.getElementUniformPath(), finding);
        return finding;
    }

    /**
     * Create a finding for the {@link Comment} with the specified message with
     * whole comment location stored.
     */
    protected IndexFinding createFindingForComment(Comment comment,
            String message) {
        return createFinding(comment, message,
                createTextRegionLocation(comment));
    }

    /**
     * Create a finding for the {@link Comment} with the specified message at
     * the supplied comment line number.
     */
    protected IndexFinding createFindingForComment(Comment comment,
            String message, int line) {
        return createFinding(comment, message, createTextLineLocation(comment,
                line));
    }

    /** Return the created findings. */
    public ListMap<String, IndexFinding> getFindings() {
        // This returns the live map, so later additions show up for callers.
        return findings;
    }

}
