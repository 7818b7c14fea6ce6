package com.melnevo.index.comment_analysis;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * Finds Doxygen member groups, i.e. {@code @{} ... {@code @}} blocks, in C-like code and the entities they cover.
 * <p>
 * The following is supported:
 * <ul>
 * <li>A comment block carrying {@code @defgroup}, {@code @weakgroup} or {@code @addtogroup} does not open a member
 * group, and does not itself count as documentation of an entity.</li>
 * <li>A comment block carrying {@code @name} does not count as documentation of an entity.</li>
 * <li>Comments consisting only of a group marker do not count as documentation of an entity.</li>
 * </ul>
 * <p>
 * Assignment is purely lexical and order based: an opening marker while a group is already open is ignored, and a
 * group is closed by the first closing marker after it was opened. A closing marker without an open group is ignored.
 */
final class CppDoxygenMemberGroups {

    /** No group covers anything; used for languages other than C and its derivatives. */
    /* package */ static final CppDoxygenMemberGroups EMPTY = new CppDoxygenMemberGroups();

    /** Marks that no group is currently open. */
    private static final int NO_OFFSET = -1;

    /** Matches the commands defining a topic. */
    private static final Pattern TOPIC_DEFINITION_COMMAND = Pattern.compile("(?m)^[\\\\@](defgroup|addtogroup|weakgroup)\\b");

    /** Matches the {@code @name} command giving a member group a header. */
    private static final Pattern GROUP_HEADER_COMMAND = Pattern.compile("(?m)^[\\\\@]name\\b");

    /** Matches a line consisting only of an opening marker {@code @{}. */
    private static final Pattern GROUP_OPENING_MARKER = Pattern.compile("(?m)^[\\\\@]\\{[ \\t]*$");

    /** Matches a line consisting only of a closing marker {@code @}}. */
    private static final Pattern GROUP_CLOSING_MARKER = Pattern.compile("(?m)^[\\\\@]\\}[ \\t]*$");

    /** Content regions of a {@code //! @{} ... {@code //! @}} block, in order of appearance. */
    private final List<MemberGroup> groups = new ArrayList<>();

    /** Offset ranges of comments that are group markers or belong to topic definitions or group headers. */
    private final List<OffsetRange> nonMemberCommentRanges = new ArrayList<>();

    private CppDoxygenMemberGroups() {
        // only used for EMPTY
    }

    /**
     * Parses all relevant documentation comments which define member groups or topics, and assigns the given
     * entities to the member groups covering them.
     */
    /* package */ CppDoxygenMemberGroups(List<IToken> tokens, ELanguage language, List<ShallowEntity> entities) {
        // Unsupported languages keep both lists empty, so every entity is unassigned and no
        // comment is excluded.
        if (!supportsLanguage(language)) {
            return;
        }

        scanMarkers(tokens);

        // Without any group, traversing the entity tree would find nothing, so it is skipped.
        if (!groups.isEmpty()) {
            assignMembers(entities, null);
        }
    }

    /** Whether group markers are assigned for content of the given language, i.e. C and its derivatives. */
    /* package */ static boolean supportsLanguage(ELanguage language) {
        return LanguageGroups.C_AND_DERIVATIVES.contains(language);
    }

    /**
     * Finds all opening and closing markers of group contents and which comments define the non-entity topics.
     */
    private void scanMarkers(List<IToken> tokens) {
        int openGroupStartOffset = NO_OFFSET;
        List<IToken> commentBlock = new ArrayList<>();

        for (IToken token : tokens) {
            if (!TokenUtils.isCommentToken(token)) {
                // Any non-comment token ends the current comment block, so a topic command only
                // influences a marker in the same run of adjacent comments.
                commentBlock.clear();
                continue;
            }
            commentBlock.add(token);

            EGroupMarkerKind markerKind = classifyGroupMarker(token);
            if (markerKind == EGroupMarkerKind.NONE) {
                continue;
            }

            // Only a comment holding nothing but the marker is excluded here; a marker placed
            // inside a longer documentation comment leaves that comment counting as documentation.
            if (isMarkerOnly(token)) {
                nonMemberCommentRanges.add(new OffsetRange(token.getOffset(), token.getEndOffset()));
            }

            if (markerKind == EGroupMarkerKind.CLOSING) {
                // The block is reset so that comments before a closing marker are never joined
                // with a later opening marker.
                commentBlock.clear();
                // A closing marker without an open group is ignored
                if (openGroupStartOffset != NO_OFFSET) {
                    // The range runs from the opening marker's start to the closing marker's
                    // start, so an entity starting inside the opening comment counts as covered,
                    // while anything from the closing marker onwards does not.
                    groups.add(new MemberGroup(new OffsetRange(openGroupStartOffset, token.getOffset())));
                    openGroupStartOffset = NO_OFFSET;
                }
                continue;
            }

            boolean definesTopic = definesTopic(commentBlock);
            if (definesTopic || hasGroupHeader(commentBlock)) {
                // The whole block is recorded here, so its leading comments stop counting as
                // entity documentation, not just the comment that carries the marker.
                nonMemberCommentRanges.add(documentationRangeOf(commentBlock));
            }
            commentBlock.clear();

            // A topic-defining block never opens a group, and a second opening marker while one is
            // open is ignored, so groups never nest and stay ordered by offset.
            if (definesTopic || openGroupStartOffset != NO_OFFSET) {
                continue;
            }
            openGroupStartOffset = token.getOffset();
        }
    }

    /**
     * Returns the role of the given comment as a group marker.
     * <p>
     * Only documentation comments containing braces have to be inspected further, so other comments are skipped
     * early.
     */
    private static EGroupMarkerKind classifyGroupMarker(IToken token) {
        String text = token.getText();
        // Cheap filter that skips the regex work for ordinary comments and for documentation
        // comments without any brace.
        if (!TokenUtils.isDocumentationComment(token) || text.indexOf('{') < 0 && text.indexOf('}') < 0) {
            return EGroupMarkerKind.NONE;
        }

        String content = commentContent(token);
        // The pattern is multiline, so a marker on any line of the content qualifies; the opening
        // check runs first, so a comment holding both markers counts as opening.
        if (GROUP_OPENING_MARKER.matcher(content).find()) {
            return EGroupMarkerKind.OPENING;
        }
        if (GROUP_CLOSING_MARKER.matcher(content).find()) {
            return EGroupMarkerKind.CLOSING;
        }
        return EGroupMarkerKind.NONE;
    }

    /** Whether the comment consists exclusively of a group marker itself, without documentation on its own. */
    private static boolean isMarkerOnly(IToken token) {
        // The content is trimmed so that surrounding blank lines or spaces still let the whole
        // content match a single marker line.
        String content = commentContent(token).trim();
        return GROUP_OPENING_MARKER.matcher(content).matches()
                || GROUP_CLOSING_MARKER.matcher(content).matches();
    }

    /** Whether the block's comments define a topic (for example {@code @defgroup}) rather than a group content. */
    private static boolean definesTopic(List<IToken> commentBlock) {
        return commentBlock.stream().anyMatch(comment -> carriesCommand(comment, TOPIC_DEFINITION_COMMAND));
    }

    /** Whether a comment of the block carries the {@code @name} command. */
    private static boolean hasGroupHeader(List<IToken> commentBlock) {
        return commentBlock.stream().anyMatch(comment -> carriesCommand(comment, GROUP_HEADER_COMMAND));
    }

    /**
     * The range of the block that does not document an entity: the whole block if its last comment carries a topic
     * definition or group header, otherwise the block without its last comment.
     */
    private static OffsetRange documentationRangeOf(List<IToken> commentBlock) {
        // The last comment is always the marker just added, so the block is never empty at this
        // point.
        IToken marker = commentBlock.getLast();
        // If the marker comment itself carries the topic or header command, the whole comment is
        // excluded; otherwise its offset ends the range, which leaves the marker comment to the
        // marker-only check.
        int documentationEndOffset = carriesCommand(marker, TOPIC_DEFINITION_COMMAND)
                || carriesCommand(marker, GROUP_HEADER_COMMAND)
                ? marker.getEndOffset()
                : marker.getOffset();
        return new OffsetRange(commentBlock.getFirst().getOffset(), documentationEndOffset);
    }

    /** Whether the given comment is an actual documentation comment carrying a command matching the pattern. */
    private static boolean carriesCommand(IToken comment, Pattern command) {
        return TokenUtils.isDocumentationComment(comment)
                && command.matcher(commentContent(comment)).find();
    }

    /** The content of the given comment without its delimiters. */
    private static String commentContent(IToken token) {
        return LanguageProperties.of(token.getLanguage()).getCommentContent(token.getText());
    }

    /**
     * Attributes the entities to the groups covering their start offsets. An entity covered by the same group as its
     * parent is not added again, so only the outermost covered entity becomes a member.
     */
    private void assignMembers(List<ShallowEntity> entities, @Nullable MemberGroup groupCoveringParent) {
        for (ShallowEntity entity : entities) {
            // Entities are looked up by start offset only, so an entity beginning inside a group
            // is a member even if it ends after the closing marker.
            MemberGroup group = findGroupCovering(entity.getStartOffset());
            // When a child lies in the same group as its parent it is skipped, but it is still
            // visited so its own children can reach a different group.
            if (group != null && group != groupCoveringParent) {
                group.addMember(entity);
            }
            assignMembers(entity.getChildren(), group);
        }
    }

    /** The group covering the given start offset, or {@code null}. */
    private @Nullable MemberGroup findGroupCovering(int startOffset) {
        for (MemberGroup group : groups) {
            // groups are ordered and do not overlap, so no later group can cover an offset before this group's start
            if (startOffset < group.range.startOffset()) {
                // Returning early relies on groups being added in source order during the scan.
                return null;
            }
            if (group.range.contains(startOffset)) {
                return group;
            }
        }
        return null;
    }

    /** The found group contents. */
    /* package */ UnmodifiableList<MemberGroup> getGroups() {
        // Gives callers a read-only view that still reflects this list rather than a copy of it.
        return CollectionUtils.asUnmodifiable(groups);
    }

    /**
     * Whether the comment is no documentation of an entity, because it defines a topic
     * (for example {@code @defgroup}, {@code @addtogroup} or {@code @name}), or because it is a group marker.
     */
    /* package */ boolean isNonMemberComment(IToken token) {
        if (!TokenUtils.isCommentToken(token)) {
            return false;
        }
        for (OffsetRange range : nonMemberCommentRanges) {
            // Only the comment's start offset is tested, so a comment starting inside an excluded
            // range counts as excluded.
            if (range.contains(token.getOffset())) {
                return true;
            }
        }
        return false;
    }

    /** Role of an opening or closing marker of an {@code //! @{} ... {@code //! @}} group content. */
    private enum EGroupMarkerKind {

        /** Opens a group content. */
        OPENING,

        /** Closes a group content. */
        CLOSING,

        /** Not a marker. */
        NONE;
    }

    /** Half-open offset range {@code [startOffset, endOffset)} within the source. */
    private record OffsetRange(int startOffset, int endOffset) {

        private boolean contains(int offset) {
            // Half-open, so for a range of 10 to 20, offset 10 is inside and 20 is not; an empty
            // range such as 5 to 5 contains nothing.
            return startOffset <= offset && offset < endOffset;
        }
    }

    /** The content of an {@code //! @{} ... {@code //! @}} block and the entities it covers. */
    /* package */ static final class MemberGroup {

        /** Range between the opening and closing marker. */
        private final OffsetRange range;

        /** Entities attributed to this group. */
        private final List<ShallowEntity> members = new ArrayList<>();

        private MemberGroup(OffsetRange range) {
            this.range = range;
        }

        /** The found group members. */
        /* package */ UnmodifiableList<ShallowEntity> getMembers() {
            // Read-only view of the members collected during construction.
            return CollectionUtils.asUnmodifiable(members);
        }

        private void addMember(ShallowEntity member) {
            members.add(member);
        }
    }
}
