/*
 * Turns every string literal token of a file into a StringLiteral that holds the value without
 * delimiters and its text region location, for Java, C#, C++, C, ESQL and Go. extract walks the
 * unfiltered token stream, and extractStringValue strips delimiters and drops empty or ignored
 * values. createValue rebuilds a StringLiteral from a stored value and location. Because equals
 * and hashCode combine value and location, equal texts at different places remain distinct
 * entries.
 */
package eu.galriro.check.general;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Extracts all values of string literals that should be reported */
public class StringLiteralExtractorPhase implements
		IGlobalExtractionPhase<StringLiteralExtractorPhase.StringLiteral, TextRegionLocation> {

	/** Words that are ignored in reporting. */
	private static final Set<String> IGNORED_STRINGS = CollectionUtils.asHashSet(
			"all",
			"allDeprecation",
			"allJavadoc",
			"assertIdentifier",
			"boxing",
			"cast",
			"charConcat",
			"conditionAssign",
			"constructorName",
			"dep",
			"deprecation",
			"discouraged",
			"divzero",
			"empty",
			"emptyBlock",
			"enumSwitch",
			"fallthrough",
			"fieldHiding",
			"finalBound",
			"finally",
			"forbidden",
			"hiding",
			"incomplete",
			"indirectStatic",
			"intfAnnotation",
			"intfNonInherited",
			"javadoc",
			"localHiding",
			"maskedCatchBlocks",
			"nls",
			"noEffectAssign",
			"none",
			"null",
			"nullDereference",
			"over",
			"overrides",
			"paramAssign",
			"path",
			"pkgDefaultMethod",
			"raw",
			"rawtypes",
			"restriction",
			"semicolon",
			"serial",
			"specialParamHiding",
			"static",
			"staticReceiver",
			"super",
			"suppress",
			"synthetic",
			"syntheticAccess",
			"tasks",
			"typeHiding",
			"unchecked",
			"unnecessaryElse",
			"unqualified",
			"unused",
			"unusedArgument",
			"unusedImport",
			"unusedLabel",
			"unusedLocal",
			"unusedPrivate",
			"unusedThrown",
			"uselessTypeCheck",
			"varargsCast",
			"warningToken");

	@Override
	public List<StringLiteral> extract(ITokenElementContext fileContext) throws CheckException {
		List<StringLiteral> result = new ArrayList<>();

		// The unfiltered token view is used to collect the literal tokens.
		for (IToken token : fileContext.getTokens(ECodeViewOption.UNFILTERED)) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				// An empty result means the token is skipped entirely and never becomes a
				// StringLiteral.
				Optional<String> value = extractStringValue(token.getText());
				if (value.isPresent()) {
					result.add(new StringLiteral(fileContext.getUniformPath(), value.get(), token.getOffset(), token.getEndOffset(),
							token.getLineNumber() + 1));
				}
			}
		}
		return result;
	}

	/**
	 * Extract a string value from a token that is known to be a string literal. Returns an empty option if the string
	 * shall be ignored in the check.
	 */
	private static Optional<String> extractStringValue(String text) {
		// a delimited string must have at least two characters to be valid here
		if (text.length() < 2) {
			// For example, a one-character token text is rejected here before any substring is
			// taken.
			return Optional.empty();
		}

		// a string is delimited either by quotes or by apostrophes
		int start = 1;
		// For "abc" the start stays 1 and the substring is abc, while for L"abc" (length 6) the
		// start becomes 2 and substring(2, 5) gives abc as well.
		if (text.charAt(0) != '"' && text.charAt(0) != '\'') { // otherwise a one-character prefix precedes the delimiter
			start++;
		}
		// The last character is always treated as the closing delimiter.
		text = text.substring(start, text.length() - 1);

		// do not report empty or ignored strings
		if (StringUtils.isEmpty(text) || IGNORED_STRINGS.contains(text)) {
			// The ignore set is matched exactly and case-sensitively, so unused is dropped but
			// Unused is kept.
			return Optional.empty();
		}
		return Optional.of(text);
	}

	@Override
	public StringLiteral createValue(String uniformPath, String value, TextRegionLocation additionalInformation) {
		// The stored location carries its own uniform path, and the assertion requires it to agree
		// with the path supplied by the caller.
		CCSMAssert.isTrue(uniformPath.equals(additionalInformation.getUniformPath()),
				"uniform paths must be equal: " + uniformPath + " vs. " + additionalInformation.getUniformPath());
		return new StringLiteral(value, additionalInformation);
	}

	@Override
	public boolean needsAccessByValue() {
		// The consuming check looks literals up by value through the inverted phase result.
		return true;
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		// This set matches the languages declared on the redundant string literal check.
		return EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.C, ELanguage.ESQL, ELanguage.GO);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/** A string literal */
	@IndexValueClass
	public static class StringLiteral implements IExtractedValue<TextRegionLocation> {

		/** The literal value. */
		private final String literalValue;

		/** The location of the literal in the file. */
		private final TextRegionLocation location;

		private StringLiteral(String uniformPath, String literalValue, int startOffset, int endOffset, int startLine) {
			this.literalValue = literalValue;
			int linesInLiteral = StringUtils.countLines(literalValue);
			this.location = new TextRegionLocation(uniformPath, startOffset, endOffset, startLine,
					startLine + (linesInLiteral - 1));
		}

		/**
		 * Used by createValue when the location is already known.
		 */
		private StringLiteral(String literalValue, TextRegionLocation location) {
			this.literalValue = literalValue;
			this.location = location;
		}

		/** Gets the uniform path */
		public String getUniformPath() {
			return location.getUniformPath();
		}

		/** Gets the value of the literal. */
		public String getValue() {
			return literalValue;
		}

		/** Gets the location of the given literal */
		public TextRegionLocation getLiteralLocation() {
			return location;
		}

		@Override
		public TextRegionLocation getAdditionalInformation() {
			// The extracted value's additional information is simply its location.
			return getLiteralLocation();
		}

		@Override
		public int hashCode() {
			// Value and location are hashed together, matching the fields compared in equals.
			return Objects.hash(literalValue, location);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			StringLiteral other = (StringLiteral) obj;
			return Objects.equals(literalValue, other.literalValue)
					&& Objects.equals(location, other.location);
		}
	}
}
