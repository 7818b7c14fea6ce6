package eu.galriro.check.framework.core;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.model.SimulinkAnnotation;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.ui.SimulinkLineUIData;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * This class offers a number of methods to create {@link TextRegionLocation}s for a given file.
 */
public class LocationBuilderBase {

	/** The relative path of the file for which to create location. */
	protected String uniformPath;

	/** Transforms between filtered and unfiltered offsets. */
	protected StringOffsetTransformer offsetTransformer;

	/** A {@link LineOffsetConverter} for unfiltered content. */
	protected LineOffsetConverter unfilteredLineOffsetConverter;

	/** A {@link LineOffsetConverter} for filtered content. */
	protected LineOffsetConverter filteredLineOffsetConverter;

	/** The language of the file to create a location for. */
	protected final ELanguage language;

	/**
	 * Constructor that sets the essential information of the file for which to create locations for.
	 * These are the path, offset transformer and line offset converters. For non-Simulink files,
	 * these must not be null.
	 */
	public LocationBuilderBase(String uniformPath, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter unfilteredLineOffsetConverter,
			LineOffsetConverter filteredLineOffsetConverter, ELanguage language) {
		// only check if the language is not simulink, otherwise this is not needed
		if (language != ELanguage.SIMULINK) {
			// These asserts run only for non-Simulink languages; Simulink builders may hold nulls,
			// which the text-based methods below would then dereference.
			CCSMAssert.isNotNull(uniformPath);
			CCSMAssert.isNotNull(offsetTransformer);
			CCSMAssert.isNotNull(unfilteredLineOffsetConverter);
			CCSMAssert.isNotNull(filteredLineOffsetConverter);
		}

		this.uniformPath = uniformPath;
		this.offsetTransformer = offsetTransformer;
		this.unfilteredLineOffsetConverter = unfilteredLineOffsetConverter;
		this.filteredLineOffsetConverter = filteredLineOffsetConverter;
		this.language = language;
	}

	/** Returns a {@link ElementLocation} for the specified file. */
	public ElementLocation forElement() {
		return new ElementLocation(uniformPath);
	}

	// part for Simulink data

	/**
	 * Creates a {@link QualifiedNameLocation} for a {@link SimulinkBlock} for setting the
	 * location of an assessment result.
	 */
	public QualifiedNameLocation forSimulinkBlock(SimulinkBlock block) {
		// Every Simulink method fails fast with an IllegalStateException when the builder was
		// created for a non-Simulink language.
		Preconditions.checkState(language == ELanguage.SIMULINK,
				"Cannot create simulink-location since the current element is no Simulink model.");
		return new QualifiedNameLocation(block.buildQualifiedName(), uniformPath);
	}

	/**
	 * Creates a {@link QualifiedNameLocation} for a {@link SimulinkLine} for setting the
	 * location of an assessment result.
	 */
	public QualifiedNameLocation forSimulinkLine(SimulinkLine line) {
		Preconditions.checkState(language == ELanguage.SIMULINK,
				"Cannot create simulink-location since the current element is no Simulink model.");
		return new QualifiedNameLocation(SimulinkLineUIData.obtainArtificialId(line),
				uniformPath);
	}

	/**
	 * Creates a {@link QualifiedNameLocation} for a {@link SimulinkAnnotation} for setting the
	 * location of an assessment result.
	 */
	public QualifiedNameLocation forSimulinkAnnotation(SimulinkAnnotation annotation) {
		Preconditions.checkState(language == ELanguage.SIMULINK,
				"Cannot create simulink-location since the current element is no Simulink model.");
		return new QualifiedNameLocation(annotation.buildQualifiedName(), uniformPath);
	}

	/**
	 * Creates a {@link QualifiedNameLocation} for a {@link StateflowTransition} for setting the
	 * location of an assessment result.
	 */
	public QualifiedNameLocation forStateflowTransition(StateflowTransition transition) {
		Preconditions.checkState(language == ELanguage.SIMULINK,
				"Cannot create simulink-location since the current element is no Simulink model.");
		String qualifiedName = transition.buildQualifiedName();
		return new QualifiedNameLocation(qualifiedName, uniformPath);
	}

	/**
	 * Creates a {@link QualifiedNameLocation} for a {@link StateflowNodeBase} for setting the
	 * location of an assessment result.
	 */
	public QualifiedNameLocation forStateflowNode(StateflowNodeBase node) {
		Preconditions.checkState(language == ELanguage.SIMULINK,
				"Cannot create simulink-location since the current element is no Simulink model.");
		String qualifiedName = node.buildQualifiedName();
		return new QualifiedNameLocation(qualifiedName, uniformPath);
	}

	/**
	 * Creates a {@link QualifiedNameLocation} for a {@link ISimulinkDataDictionaryEntry} for
	 * setting the location of an assessment result.
	 */
	public QualifiedNameLocation forSimulinkDataDictionaryEntry(
			ISimulinkDataDictionaryEntry entry) {
		// Data dictionary entries additionally require the path itself to be a data dictionary,
		// not just any Simulink file.
		Preconditions.checkState(
				language == ELanguage.SIMULINK && SimulinkUtils.isSimulinkDataDictionary(uniformPath),
				"Cannot create simulink-location since the current element is no Simulink data dictionary.");
		return new QualifiedNameLocation(entry.getName(), uniformPath);
	}

	/**
	 * Returns a {@link TextRegionLocation} for the specified text location. The start and end line
	 * are inclusive, i.e. given line 1 and 1, the location will cover the entire first line.
	 * Returns an empty optional if, for unfiltered content, both boundaries point to filtered
	 * content.
	 */
	public Optional<TextRegionLocation> betweenLines(int startLine, int endLine,
			ETextViewOption view) {
		if (view == ETextViewOption.UNFILTERED_CONTENT) {
			// convert start and end line to unfiltered offsets
			// remember, these offsets are always based on the raw content and not
			// on filtered content
			// do not use the offset transform at this point!
			int unfilteredStartOffset = unfilteredLineOffsetConverter.getOffset(startLine);
			// The offset before the next line's start gives an inclusive end. Example: if line 2
			// starts at offset 10 and line 3 at offset 25, line 2 ends at offset 24, including its
			// line break.
			int unfilteredEndOffset = unfilteredLineOffsetConverter.getOffset(endLine + 1) - 1;

			// if both boundaries point to filtered content, we can't create a sound location
			if (offsetTransformer.isFilteredOffset(unfilteredStartOffset)
					&& offsetTransformer.isFilteredOffset(unfilteredEndOffset)) {
				// Empty only when both ends are filtered; if just one end is filtered, a location
				// is still created from the raw offsets.
				return Optional.empty();
			}

			return Optional
					.of(createTextRegionLocationForUnfilteredOffsets(unfilteredStartOffset,
							unfilteredEndOffset));
		}

		// for filtered content, the lines are converted with the filtered line offset converter
		int startOffset = filteredLineOffsetConverter.getOffset(startLine);
		// These offsets are relative to filtered content and must be mapped back before building
		// the location.
		int endOffset = filteredLineOffsetConverter.getOffset(endLine + 1) - 1;

		return Optional.of(createTextRegionLocationForFilteredOffsets(startOffset, endOffset));
	}

	/**
	 * Generates a {@link TextRegionLocation} for the specified filtered offsets. For this to work,
	 * both offsets must not point to content filtered before the location analysis is run.
	 */
	private TextRegionLocation createTextRegionLocationForFilteredOffsets(int startOffset,
			int endOffset) {

		// Map start and end back to offsets into the unfiltered content
		int unfilteredStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
		// Both offsets are mapped independently, so the resulting region may span filtered text
		// lying between them.
		int unfilteredEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);

		return createTextRegionLocationForUnfilteredOffsets(unfilteredStartOffset,
				unfilteredEndOffset);
	}

	/**
	 * Creates a text region location for the given unfiltered offsets (inclusive). For this to
	 * work, both locations must not point filtered content.
	 */
	private TextRegionLocation createTextRegionLocationForUnfilteredOffsets(
			int unfilteredStartOffset, int unfilteredEndOffset) {
		// Lines must come from the unfiltered converter because the offsets here index the raw
		// content.
		int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);
		int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(unfilteredEndOffset);

		return new TextRegionLocation(uniformPath, unfilteredStartOffset, unfilteredEndOffset,
				unfilteredStartLine, unfilteredEndLine);
	}

	/**
	 * Returns a {@link TextRegionLocation} for the specified text location. The start and end
	 * offsets are inclusive. Returns an empty optional if, for unfiltered content, both offsets
	 * point to filtered content.
	 */
	public Optional<TextRegionLocation> betweenOffsets(int startOffset, int endOffset,
			ETextViewOption view) {

		if (view == ETextViewOption.UNFILTERED_CONTENT) {
			// in the case of unfiltered content the given offsets are already
			// unfiltered content-based (and not filtered content-based).

			// we cannot create locations into filtered content
			if (offsetTransformer.isFilteredOffset(startOffset)
					&& offsetTransformer.isFilteredOffset(endOffset)) {
				return Optional.empty();
			}

			// The given offsets are used as they are, with no transformation.
			int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(startOffset);
			int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(endOffset);

			return Optional.of(new TextRegionLocation(uniformPath, startOffset, endOffset,
					unfilteredStartLine, unfilteredEndLine));
		}

		// we need have to set (1) unfiltered offsets, i.e. based on the raw
		// content and (2) the corresponding lines. For line computation, we
		// must operate on unfiltered offsets.
		int unfilteredStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
		// Unlike the unfiltered branch, this path never returns empty.
		int unfilteredEndOffset = offsetTransformer.getUnfilteredOffset(endOffset);

		int unfilteredStartLine = unfilteredLineOffsetConverter.getLine(unfilteredStartOffset);
		int unfilteredEndLine = unfilteredLineOffsetConverter.getLine(unfilteredEndOffset);

		return Optional.of(new TextRegionLocation(uniformPath, unfilteredStartOffset,
				unfilteredEndOffset, unfilteredStartLine, unfilteredEndLine));
	}

	/**
	 * Returns a {@link TextRegionLocation} between the given tokens (inclusive).
	 * 
	 * @see #betweenOffsets(int, int, ETextViewOption)
	 */
	public Optional<TextRegionLocation> betweenTokens(IToken startToken, IToken endToken,
			ETextViewOption view) {
		// The region ends at the end token's end offset, so the end token is included.
		return betweenOffsets(startToken.getOffset(), endToken.getEndOffset(), view);
	}

	/**
	 * Returns a {@link TextRegionLocation} for the given tokens.
	 * 
	 * @see #betweenOffsets(int, int, ETextViewOption)
	 */
	public Optional<TextRegionLocation> forTokens(List<IToken> tokens, ETextViewOption view) {
		// Throws on an empty list; tokens are assumed to be in file order, the first supplying the
		// start and the last the end.
		return betweenOffsets(tokens.get(0).getOffset(),
				CollectionUtils.getLast(tokens).getEndOffset(), view);
	}

	/** Returns a {@link TextRegionLocation} for the given entity. */
	public Optional<TextRegionLocation> forEntity(ShallowEntity entity, ETextViewOption view) {
		return betweenOffsets(entity.getStartOffset(), entity.getEndOffset(), view);
	}

	/** Returns a {@link TextRegionLocation} for the given line. */
	public Optional<TextRegionLocation> forLine(int line, ETextViewOption view) {
		return betweenLines(line, line, view);
	}

	/** Returns a {@link TextRegionLocation} for the given token. */
	public Optional<TextRegionLocation> forToken(IToken token, ETextViewOption view) {
		return betweenTokens(token, token, view);
	}

	/** Returns a {@link TextRegionLocation} for the first line of the given entity. */
	public Optional<TextRegionLocation> forEntityFirstLine(ShallowEntity entity,
			ETextViewOption view) {
		return forLine(entity.getStartLine(), view);
	}

}
