/*
 * Reports string literal values of the checked file that occur often across the analyzed files,
 * using the per-file results and the value-keyed inverted results of StringLiteralExtractorPhase.
 * Each literal of the current file is filtered by minimal length and then by its total number of
 * occurrences. Every literal that passes yields its own finding, anchored at that literal, with
 * all other occurrences of the same value attached as sibling locations.
 */
package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.StringLiteralExtractorPhase.StringLiteral;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Based on the output of the (extraction) phase StringLiteralExtractorPhase some
 * simple logic is applied to decide which duplicated string literals are worth
 * the extra effort of defining a constant.
 */
@Check(id = "cqse-redundant-string-literal", languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.C, ELanguage.ESQL,
		ELanguage.GO }, phases = { StringLiteralExtractorPhase.class })
public class RedundantStringLiteralCheck extends CheckImplementationBase {

	// The threshold is compared with the size of the full occurrence list, which includes the
	// current literal, so with the default of 5 a value found exactly 5 times in total is
	// reported.
	@CheckOption(name = "Redundant string literals: reporting threshold", description = "Minimal number of occurrences for which a redundant literal is reported.")
	private int threshold = 5;

	// Length is measured on the value without delimiters, so with the default of 4 the value abc
	// is skipped while abcd is considered.
	@CheckOption(name = "Redundant string literals: minimal length", description = "Minimal length of literals that are reported.")
	private int minLength = 4;

	@Override
	public void execute() {

		// Maps a uniform path to the literals extracted from that file.
		Function<String, List<StringLiteral>> uniformPathToLiterals = context.accessPhaseResult(StringLiteralExtractorPhase.class);
		// Maps a literal value to every extracted literal with exactly that value, across files.
		Function<String, List<StringLiteral>> literalToSiblingLiterals = context.accessPhaseInvertedResult(StringLiteralExtractorPhase.class);

		for (StringLiteral currentLiteral : uniformPathToLiterals.apply(context.getUniformPath())) {
			if (currentLiteral.getValue().length() < minLength) {
				continue;
			}

			// The message count below uses this same list size, so it reports the total number of
			// occurrences, not only the other ones.
			List<StringLiteral> siblingLiterals = literalToSiblingLiterals.apply(currentLiteral.getValue());

			if (siblingLiterals.size() >= threshold) {

				// The value is escaped because it is placed between backticks in a markdown
				// message.
				String message = "Redundant literal `" + MarkupUtils.escapeMarkdownRelevantSymbols(currentLiteral.getValue())
						+ "` occurs " + siblingLiterals.size() + " times";

				TextRegionLocation mainLocation = currentLiteral.getLiteralLocation();

				// StringLiteral equality compares both value and location, so only this occurrence
				// is dropped and other occurrences in the same file stay as siblings.
				List<TextRegionLocation> otherSiblingLocations = CollectionUtils.filterAndMap(siblingLiterals,
						cl -> !currentLiteral.equals(cl),
						StringLiteral::getLiteralLocation);

				context.buildFinding(message, mainLocation).addSiblingLocations(otherSiblingLocations).createAndStore();

			}

		}
	}

}
