/*
 * Adapts Objective-C feature parsing to Objective-C++ sources, which mix Objective-C and C++
 * constructs. Each override checks whether an entity looks like Objective-C and uses the
 * Objective-C helpers from the base class if so, otherwise it falls back to the inherited C-like
 * handling. Imports cover both Objective-C module imports and C++ namespace directives.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;

/**
 * {@link ILanguageFeatureParser} for the ObjectiveCPP language. Most subroutines
 * are defined in the base class.
 */
public class ObjectiveCppLanguageFeatureParser extends ObjectiveCLanguageFeatureParserBase {

	/**
	 * Creates an {@link ObjectiveCppLanguageFeatureParser} for ObjectiveCPP. For
	 * other languages use the more specific parsers.
	 */
	ObjectiveCppLanguageFeatureParser() {
		// C++ type tokens serve as the primitive types, and member access may use ".", "->" or
		// "::".
		super(ELanguage.OBJECTIVE_CPP, CppShallowParser.TYPES_TOKENS,
				new CLikeVariableUseExtractor(
						ITokenMatcher.anyOfType(ETokenType.DOT, ETokenType.POINTERTO, ETokenType.SCOPE),
						VALID_IDENTIFIERS));
	}

	@Override
	public boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& (entity.getSubtype().equals("@import")
						|| entity.getSubtype().equals("using namespace"));
	}

	@Override
	public String getImportName(ShallowEntity entity) {
		// A namespace directive is identified by its entity name; everything else uses the
		// inherited lookup.
		if (entity.getSubtype().equals("using namespace")) {
			return entity.getName();
		}
		return super.getImportName(entity);
	}

	@Override
	public List<IToken> extractParameterTokens(List<IToken> methodStartTokens) {
		// A colon token marks Objective-C selector parameters, as in "- (void)setX:(int)x"; "::"
		// is a separate SCOPE token and does not trigger this.
		if (methodStartTokens.stream().anyMatch(token -> token.getType() == ETokenType.COLON)) {
			return extractObjectiveCParameterTokens(methodStartTokens);
		}
		return super.extractParameterTokens(methodStartTokens);
	}

	@Override
	public Pair<List<IToken>, String> getModifiersAndReturnType(ShallowEntity method) {
		ShallowEntity parent = method.getParent();
		// Objects.equals tolerates a null subtype; top-level functions without a parent take the
		// inherited C-like path.
		if (parent != null && (Objects.equals(parent.getSubtype(), "@interface")
				|| Objects.equals(parent.getSubtype(), "@implementation"))) {
			return getObjectiveCReturnTypeAndModifiers(method);
		}
		return super.getModifiersAndReturnType(method);
	}
}
