package org.solmerio.engine.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.highlighting.SourceCodeStyle;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * An extension of {@link TokenElementInfo} that additionally contains the
 * formatted tokens and code links. Formatted tokens are stored as a list of
 * offsets, with each offset appearing as a triple: the start offset, end offset,
 * and an index referencing the style to be used between the start and end
 * offsets.
 */
@ExportToTypeScript
public class FormattedTokenElementInfo extends TokenElementInfo {

	/** {@inheritDoc} */
	private static final long serialVersionUID = 1L;

	/** The style indices for the tokens in the file. */
	@JsonProperty("tokens")
	private final List<Integer> tokens = new ArrayList<>();
	/** The token styles for the file. */
	@JsonProperty("styles")
	private final List<TokenStyle> styles = new ArrayList<>();

	/**
	 * The mapping of (original style index, broken link styling) to new
	 * (possibly re-written) style index.
	 */
	@XStreamOmitField
	@JsonIgnore
	private TwoDimHashMap<Integer, Boolean, Integer> highlightedStyleIndex = new TwoDimHashMap<Integer, Boolean, Integer>();

	/**
	 * A map encoding the code links. For each offset that contains a code link,
	 * the link to the other code element is stored.
	 */
	@JsonProperty("codeLinks")
	private final Map<Integer, ElementLocation> codeLinks = new HashMap<Integer, ElementLocation>();

	/**
	 * A map of each (comment) token offset to the list of issue references
	 * inside this token.
	 */
	@JsonProperty("issueReferencesByCommentOffset")
	private final Map<Integer, List<IssueReference>> issueReferencesByCommentOffset = new HashMap<>();

	/** A list of all issue references in the file. */
	@JsonProperty("issueReferences")
	private List<IssueReference> issueReferences = new ArrayList<>();

	/** The extended resource types of the element, e.g. whether it is test code. */
	@JsonProperty("extendedResourceTypes")
	private final Set<EExtendedResourceType> extendedResourceTypes = new HashSet<>();

	/**
	 * Creates an {@link FormattedTokenElementInfo} for the token element information, which has the given extended
	 * resource types.
	 */
	public FormattedTokenElementInfo(TokenElementInfo elementInfo, Set<EExtendedResourceType> extendedResourceTypes) {
		this(elementInfo);
		this.extendedResourceTypes.addAll(extendedResourceTypes);
	}

	/** Creates an {@link FormattedTokenElementInfo} for the token element information. */
	public FormattedTokenElementInfo(TokenElementInfo elementInfo) {
		// The scanned tokens come from the text of the passed info, so their offsets match the
		// text this object serves through getText().
		super(elementInfo);
		ELanguage language = elementInfo.getLanguage();
		List<IToken> scannedTokens = ScannerUtils.getTokens(elementInfo.getText(), language,
				elementInfo.getUniformPath());

		// Filter deletions only recolor tokens inside filtered regions; those tokens keep their
		// offsets and stay in the list.
		insertScannerTokens(language, scannedTokens, tokens, styles, getFilterDeletions());
	}

	/**
	 * Insert issue Reference into formatted tokens splitting the formatted token of comments with an
	 * issue reference into parts that are and which are not part of an issue reference,
	 * setting the styles for these parts accordingly.
	 */
	public void addIssueReferencesIntoFormattedTokens(List<IssueReference> issueReferences) {
		// Only the last list passed is kept. issueReferencesByCommentOffset is never cleared, so a
		// second call adds the same references again.
		this.issueReferences = issueReferences;
		Map<Integer, List<OffsetBasedRegion>> regionsByCommentOffset = getRegionsByCommentOffset(issueReferences);

		// The flat triples are rebuilt from a copy, because tokens is cleared and then refilled in
		// the same order.
		List<Integer> tokensCopy = new ArrayList<>(tokens);
		tokens.clear();

		// write all tokens back into the tokens list, splitting comments that
		// contain issue references into their parts
		for (int i = 0; i < tokensCopy.size(); i += 3) {
			int startTokenOffset = tokensCopy.get(i);
			int endTokenOffset = tokensCopy.get(i + 1);
			int styleIndex = tokensCopy.get(i + 2);

			// Only comment tokens can hold issue references, and every other token is copied
			// unchanged.
			if (styles.get(styleIndex).comment) {
				// The lookup key is the comment's start offset, so regions only match when the
				// scanner token starts at that same offset.
				List<OffsetBasedRegion> issueReferenceRegions = regionsByCommentOffset.get(startTokenOffset);

				if (issueReferenceRegions == null) {
					addIndicesIntoFormattedTokens(startTokenOffset, endTokenOffset, styleIndex);
				} else {
					// The regions must be in ascending order, because the split walks forward
					// through the comment and each part starts where the previous one ended.
					List<OffsetBasedRegion> sortedIssueReferenceRegions = issueReferenceRegions.stream()
							.sorted(Comparator.comparing(
									SimpleRegion::getStart)).collect(Collectors.toList());

					splitFormattedTokensInComments(sortedIssueReferenceRegions, startTokenOffset, endTokenOffset,
							styleIndex);
				}
			} else {
				addIndicesIntoFormattedTokens(startTokenOffset, endTokenOffset, styleIndex);
			}
		}
	}

	/**
	 * Return a mapping of the comment offsets to regions, based on issue
	 * references. Updates {@link #issueReferencesByCommentOffset} to contain
	 * the issue references per comment offset.
	 */
	private Map<Integer, List<OffsetBasedRegion>> getRegionsByCommentOffset(List<IssueReference> issueReferences) {
		Map<Integer, List<OffsetBasedRegion>> regionsByCommentOffset = new HashMap<>();

		for (IssueReference issueReference : issueReferences) {
			PairList<Integer, OffsetBasedRegion> commentOffsetsWithRegions = issueReference
					.getCommentOffsetsWithRegions();

			for (Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion : commentOffsetsWithRegions) {
				Integer commentOffset = commentOffsetWithRegion.getFirst();

				// One comment can hold several references, and one reference can span several
				// comments, so both maps group by the comment offset.
				List<OffsetBasedRegion> currentIssueReferences = regionsByCommentOffset
						.computeIfAbsent(
								commentOffset, key -> new ArrayList<>());
				currentIssueReferences.add(commentOffsetWithRegion.getSecond());
				regionsByCommentOffset.put(commentOffset, currentIssueReferences);

				List<IssueReference> newIssueReference = issueReferencesByCommentOffset.computeIfAbsent(commentOffset,
						key -> new ArrayList<>());
				newIssueReference.add(issueReference);
				issueReferencesByCommentOffset.put(commentOffset, newIssueReference);
			}
		}
		return regionsByCommentOffset;
	}

	/**
	 * Split formatted tokens with comments that contain issue references into
	 * the comment parts with and without issue references, setting the styling
	 * for these parts accordingly.
	 */
	private void splitFormattedTokensInComments(List<OffsetBasedRegion> issueReferenceRegions,
			int commentStartOffset, int commentEndOffset, int styleIndex) {
		Map<TokenStyle, Integer> styleIndexes = new HashMap<>();
		TokenStyle commentStyle = styles.get(styleIndex);

		// The reference part keeps the comment's color with style bit 1 set, which makes it bold.
		// It is also flagged as an identifier and a delimiter.
		TokenStyle issueReferenceStyle = new TokenStyle(new ImmutablePair<Color, Integer>(
				commentStyle.color, 1),
				commentStyle.identifier,
				true,
				true);

		int startTokenOffset = commentStartOffset;

		for (OffsetBasedRegion region : issueReferenceRegions) {
			// Region offsets are relative to the comment start. A region 4..9 in a comment at
			// offset 100 covers the absolute offsets 104..108, because region ends are exclusive
			// here.
			int issueReferenceIdStartOffset = commentStartOffset + region.getStart();
			int issueIdEndOffset = commentStartOffset + region.getEnd();

			// add index for first part of the comment
			addIndicesIntoFormattedTokens(startTokenOffset, issueReferenceIdStartOffset - 1, styleIndex);

			// add index for the reference itself with a separate style
			Integer issueReferenceStyleIndex = styleIndexes.get(issueReferenceStyle);
			if (issueReferenceStyleIndex == null) {
				issueReferenceStyleIndex = styles.size();
				styles.add(issueReferenceStyle);
				styleIndexes.put(issueReferenceStyle, issueReferenceStyleIndex);
			}
			addIndicesIntoFormattedTokens(issueReferenceIdStartOffset, issueIdEndOffset - 1,
					issueReferenceStyleIndex);

			// The next part resumes at the exclusive region end, so the character at
			// issueIdEndOffset is covered by the following triple.
			startTokenOffset = issueIdEndOffset;
		}
		// add index for last part of the comment
		addIndicesIntoFormattedTokens(startTokenOffset, commentEndOffset, styleIndex);
	}

	/** Adds indices of a start offset, end offset and style index into formatted tokens. */
	private void addIndicesIntoFormattedTokens(int startTokenOffset, int endTokenOffset, int styleIndex) {
		tokens.add(startTokenOffset);
		tokens.add(endTokenOffset);
		tokens.add(styleIndex);
	}

	/**
	 * Inserts the given scanner tokens into the given list of tokens and their corresponding styles.
	 * Equal styles, based on the style of the {@link SourceCodeStyle}, share a single style index.
	 *
	 * @param scannerTokens
	 *            A list of scanner tokens of the text.
	 */
	public static void insertScannerTokens(ELanguage language, List<IToken> scannerTokens, List<Integer> tokens,
			List<TokenStyle> styles, Collection<Deletion> filterDeletions) {

		// Tokens whose style, identifier, delimiter and comment flags are all equal share one
		// index. With 1000 keyword tokens of the same style, only one TokenStyle is stored.
		SourceCodeStyle style = SourceCodeStyle.get(language);
		Map<TokenStyle, Integer> styleIndexes = new HashMap<>();

		for (IToken token : scannerTokens) {

			ImmutablePair<Color, Integer> rawStyle = style.getStyle(token);
			// Only the color is replaced; the bold and italic bits from the language style are
			// kept.
			if (Deletion.isFilteredOffset(token.getOffset(), filterDeletions)) {
				// show tokens in filtered regions in gray
				rawStyle = new ImmutablePair<>(Color.LIGHT_GRAY, rawStyle.getSecond());
			}
			ETokenClass tokenClass = token.getType().getTokenClass();
			TokenStyle tokenStyle = new TokenStyle(
					rawStyle,
					token.getType() == ETokenType.IDENTIFIER,
					tokenClass == ETokenClass.DELIMITER,
					tokenClass == ETokenClass.COMMENT);
			Integer styleIndex = styleIndexes.get(tokenStyle);
			if (styleIndex == null) {
				// A new index always equals the position the style is appended at, so indices stay
				// valid as long as styles is only ever appended to.
				styleIndex = styles.size();
				styles.add(tokenStyle);
				styleIndexes.put(tokenStyle, styleIndex);
			}
			tokens.add(token.getOffset());
			tokens.add(token.getEndOffset());
			tokens.add(styleIndex);
		}
	}

	/**
	 * Returns the styleIndex for the given parameters. Creates the style if not
	 * yet available.
	 */
	private int getHighlightedStyleIndex(int styleIndex, boolean broken) {
		// This cache is skipped by serialization and reset to an empty map only at construction.
		// After deserialization it is not rebuilt, and new styles are appended after the restored
		// ones.
		Integer result = highlightedStyleIndex.getValue(styleIndex, broken);
		if (result == null) {
			result = styles.size();
			highlightedStyleIndex.putValue(styleIndex, broken, result);

			TokenStyle originalStyle = styles.get(styleIndex);

			Color color = originalStyle.color;
			if (broken) {
				color = Color.RED;
			}
			// A link is shown by flipping the bold flag of the original style, and broken links
			// are also colored red.
			styles.add(new TokenStyle(color, !originalStyle.bold, originalStyle.italic, true /* identifier */,
					false /* no delimiter */,
					false /* no comment */));
		}
		return result;
	}

	/**
	 * Returns the token style indices in the file. See class comment for
	 * details.
	 */
	public UnmodifiableList<Integer> getTokenStyleIndices() {
		// The list is flat, with three entries per token: start offset, inclusive end offset and
		// style index.
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** Returns the list of {@link TokenStyle}s. */
	public List<TokenStyle> getStyles() {
		return styles;
	}

	/**
	 * Style for a token composed of its style and a flag indicating whether the
	 * token is an identifier.
	 */
	@ExportToTypeScript
	public static class TokenStyle implements Serializable {

		/** {@inheritDoc} */
		private static final long serialVersionUID = 1L;

		/** JSON field name for the token style color. */
		private static final String COLOR_PROPERTY = "color";

		/** JSON field name for the background color. */
		private static final String BACKGROUND_PROPERTY = "background";

		/** JSON field name for the token style bold. */
		private static final String BOLD_PROPERTY = "bold";

		/** JSON field name for the token style italic. */
		private static final String ITALIC_PROPERTY = "italic";

		/** JSON field name for the identifier token flag. */
		private static final String IDENTIFIER_PROPERTY = "identifier";

		/** JSON field name for the delimiter flag. */
		private static final String DELIMITER_PROPERTY = "delimiter";

		/** The base style. */
		@JsonProperty(COLOR_PROPERTY)
		private final Color color;

		/** The background. */
		@JsonProperty(BACKGROUND_PROPERTY)
		@Nullable
		private final Color background = null;

		/** Bold flag. */
		@JsonProperty(BOLD_PROPERTY)
		private final boolean bold;

		/** Italic flag. */
		@JsonProperty(ITALIC_PROPERTY)
		private final boolean italic;

		/**
		 * Flag indicating that this is a token that is an identifier.
		 */
		@JsonProperty(IDENTIFIER_PROPERTY)
		private final boolean identifier;

		/** Flag indicating that this is a delimiter. */
		@JsonProperty(DELIMITER_PROPERTY)
		private final boolean delimiter;

		/**
		 * Flag indicating that this is a comment. Not included in serialisation. We only need it
		 * during generation of the styles.
		 */
		@XStreamOmitField
		@JsonIgnore
		private final boolean comment;

		/** Creates a token style. */
		public TokenStyle(ImmutablePair<Color, Integer> style, boolean identifier, boolean delimiter, boolean comment) {
			// Bit 0 of the style integer means bold and bit 1 means italic. For example, a value
			// of 3 gives a style that is both bold and italic.
			this(style.getFirst(), (style.getSecond() & 0x1) != 0, (style.getSecond() & 0x2) != 0, identifier,
					delimiter, comment);
		}

		/** Creates a token style using the {@link JsonCreator}. */
		@JsonCreator
		private TokenStyle(@JsonProperty(COLOR_PROPERTY) String rawColor,
				@JsonProperty(BOLD_PROPERTY) boolean bold,
				@JsonProperty(ITALIC_PROPERTY) boolean italic,
				@JsonProperty(IDENTIFIER_PROPERTY) boolean identifier,
				@JsonProperty(DELIMITER_PROPERTY) boolean delimiter) {
			// The comment flag is not serialized, so a deserialized style always has comment set
			// to false. Comment splitting therefore does not apply to such styles.
			this(ColorUtils.fromString(rawColor), bold, italic, identifier, delimiter, false);
		}

		/** Creates a token style. */
		private TokenStyle(Color color, boolean bold, boolean italic, boolean identifier, boolean delimiter,
				boolean comment) {
			this.color = color;
			this.bold = bold;
			this.italic = italic;
			this.identifier = identifier;
			this.delimiter = delimiter;
			this.comment = comment;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// The background is always null, so it is left out of both equality and the hash.
			return Objects.hash(color, bold, italic, identifier, delimiter, comment);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof TokenStyle)) {
				return false;
			}
			TokenStyle other = (TokenStyle) obj;
			return bold == other.bold && italic == other.italic && identifier == other.identifier
					&& Objects.equals(color, other.color) && delimiter == other.delimiter
					&& comment == other.comment;
		}
	}

	/**
	 * An interface for linking comment parts to elements.
	 * 
	 * @see FormattedTokenElementInfo#mapCommentParts(ICommentPartLinker)
	 */
	public interface ICommentPartLinker<X extends Exception> {

		/**
		 * Analyzes the content of a comment in order to identify a link.
		 * 
		 * @param text
		 *            The known text of the comment, which is to be analyzed.
		 * @return If a link was identified, the properties of that link are
		 *         returned, else {@link Optional#empty()} is returned.
		 * @throws X
		 *             iff thrown by the implementing classes.
		 */
		Optional<CommentPartLink> extractLink(String text) throws X;
	}

	/**
	 * Maps a certain token to its location in the given file.
	 * 
	 * @param token
	 *            Token to map.
	 * @param uniformPath
	 *            Uniform path of the file in which the token appears.
	 * @param line
	 *            Line of the token.
	 */
	public void mapTokenToFile(IToken token, String uniformPath, int line) {
		codeLinks.put(token.getOffset(),
				new TextRegionLocation(uniformPath, uniformPath, -1, -1, line, line));
	}

	/** Maps the offset of a token to another element location. */
	public void mapTokenToLocation(int rawStartOffset, ElementLocation location) {
		codeLinks.put(rawStartOffset, location);
	}

	/**
	 * Maps comment parts to their corresponding element locations, if possible.
	 * If a comment part was mapped to an element, further subsplits of the
	 * comment will not be considered (i.e. one part of the comment may be
	 * mapped to exactly one element).
	 */
	public <X extends Exception> void mapCommentParts(ICommentPartLinker<X> linker) throws X {
		// Comment tokens may be split into several triples, so the list is rebuilt from a copy in
		// the original order.
		List<Integer> tokensCopy = new ArrayList<>(tokens);
		tokens.clear();

		// process comment parts and write other elements directly into the
		// tokens list
		for (int i = 0; i < tokensCopy.size(); i += 3) {
			int start = tokensCopy.get(i);
			int end = tokensCopy.get(i + 1);
			int styleIndex = tokensCopy.get(i + 2);

			if (styles.get(styleIndex).comment) {
				handleCommentToken(linker, start, end, styleIndex);
			} else {
				tokens.add(start);
				tokens.add(end);
				tokens.add(styleIndex);
			}
		}
	}

	/** Tries to link the references in a comment token. */
	private <X extends Exception> void handleCommentToken(ICommentPartLinker<X> linker, int start, int end,
			int styleIndex) throws X {

		// The substring uses end + 1 because token end offsets are inclusive.
		String commentText = getText().substring(start, end + 1);
		while (start <= end) {

			// Link offsets are relative to the remaining comment text, which shrinks after each
			// link. The start offset is shifted forward to match.
			Optional<CommentPartLink> link = linker.extractLink(commentText);
			if (!link.isPresent()) {
				break;
			}

			// Text before the link keeps the comment style. This triple is skipped when the link
			// begins at the very start of the remaining text.
			if (link.get().start > 0) {
				tokens.add(start);
				tokens.add(start + link.get().start - 1);
				tokens.add(styleIndex);
			}

			tokens.add(start + link.get().start);
			// The link end is exclusive, so the inclusive end of the triple is one less.
			tokens.add(start + link.get().end - 1);

			// An abbreviated qualified-name location is treated as a broken link and drawn in red.
			boolean brokenLink = link.get().linkLocation instanceof QualifiedNameLocation
					&& ((QualifiedNameLocation) link.get().linkLocation).isAbbreviated();
			tokens.add(getHighlightedStyleIndex(styleIndex, brokenLink));

			mapTokenToLocation(start + link.get().start, link.get().linkLocation);

			// The loop ends because CommentPartLink enforces start < end, so every link consumes
			// at least one character.
			start += link.get().end;
			commentText = commentText.substring(link.get().end);
		}

		// Any text left after the last link keeps the plain comment style.
		if (start <= end) {
			tokens.add(start);
			tokens.add(end);
			tokens.add(styleIndex);
		}
	}

	/** A link to an element from a comment part. */
	public static class CommentPartLink {
		/** The start offset of the link. */
		private final int start;

		/** The end offset of the link. */
		private final int end;

		/**
		 * The location of the linked element.
		 */
		private final ElementLocation linkLocation;

		/** Constructor. */
		public CommentPartLink(int start, int end, ElementLocation linkLocation) {
			// A link must be non-empty. Otherwise the comment scanning loop would never advance.
			CCSMAssert.isTrue(start < end, "Start must be less than end!");
			this.start = start;
			this.end = end;
			this.linkLocation = linkLocation;
		}
	}
}
