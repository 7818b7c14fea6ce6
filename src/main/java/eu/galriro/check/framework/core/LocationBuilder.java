package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Builds {@link TextRegionLocation}s for a given element. The information of the default
 * <code>ETextViewOption</code> are already set and therefore do not need to be provided anymore.
 * Therefore, this class provides the same interface as the {@link LocationBuilderBase} but with a
 * default condition.
 */
public class LocationBuilder extends LocationBuilderBase {

	/** The default <code>ETextViewOption</code> for the location to be created. */
	private final ETextViewOption defaultTextView;

	/**
	 * Constructor that does not only pass the given {@link LocationBuilderBase} to the super
	 * class constructor but also explicitly sets information of the the specified default
	 * <code>ETextViewOption</code>.
	 *
	 * @param locationBuilderWithoutDefaultView the {@link LocationBuilderBase} with the required
	 *                                          information of the to be created location
	 * @param defaultTextView                   the default <code>ETextViewOption</code> for
	 *                                          creating the location
	 */
	public LocationBuilder(LocationBuilderBase locationBuilderWithoutDefaultView,
			ETextViewOption defaultTextView) {
		// The fields are read directly from the given builder, so it must not be null; the new
		// builder shares the same transformer and converter instances rather than copies of them.
		super(locationBuilderWithoutDefaultView.uniformPath,
				locationBuilderWithoutDefaultView.offsetTransformer,
				locationBuilderWithoutDefaultView.unfilteredLineOffsetConverter,
				locationBuilderWithoutDefaultView.filteredLineOffsetConverter,
				locationBuilderWithoutDefaultView.language);
		// May be any view option, including null; it is forwarded unchanged to every delegating
		// method below, so each call behaves as the base method would with this view.
		this.defaultTextView = defaultTextView;
	}

	/** Same as {@link LocationBuilderBase#betweenLines(int, int, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> betweenLines(int startLine, int endLine) {
		// Lines are inclusive at both ends, so a call with 3 and 3 covers the whole of line 3.
		return super.betweenLines(startLine, endLine, defaultTextView);
	}

	/** Same as {@link LocationBuilderBase#betweenOffsets(int, int, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> betweenOffsets(int startOffset, int endOffset) {
		return super.betweenOffsets(startOffset, endOffset, defaultTextView);
	}

	/** Same as {@link LocationBuilderBase#betweenTokens(IToken, IToken, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> betweenTokens(IToken startToken, IToken endToken) {
		return super.betweenTokens(startToken, endToken, defaultTextView);
	}

	/** Same as {@link LocationBuilderBase#forTokens(List, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> forTokens(List<IToken> tokens) {
		// The list must hold at least one token, because the base method reads its first and last
		// elements.
		return super.forTokens(tokens, defaultTextView);
	}

	/** Same as {@link LocationBuilderBase#forEntity(ShallowEntity, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> forEntity(ShallowEntity entity) {
		return super.forEntity(entity, defaultTextView);
	}

	/** Same as {@link LocationBuilderBase#forLine(int, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> forLine(int line) {
		return super.forLine(line, defaultTextView);
	}

	/** Same as {@link LocationBuilderBase#forToken(IToken, ETextViewOption)} with the default view. */
	public Optional<TextRegionLocation> forToken(IToken token) {
		return super.forToken(token, defaultTextView);
	}

	/**
	 * Same as {@link LocationBuilderBase#forEntityFirstLine(ShallowEntity, ETextViewOption)} with
	 * the default view.
	 */
	public Optional<TextRegionLocation> forEntityFirstLine(ShallowEntity entity) {
		// Only the entity's start line is used, so the result covers one full line even if the
		// entity spans many.
		return super.forEntityFirstLine(entity, defaultTextView);
	}

}
