package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * {@link ILanguageFeatureParser} for the Objective-C language. Most subroutines
 * are defined in the base class.
 */
public class ObjectiveCLanguageFeatureParser extends ObjectiveCLanguageFeatureParserBase {

	/**
	 * All c-like keywords which represent primitive types. These are the
	 * primitive types to be found in c but also in objective-c.
	 */
	private static final ITokenMatcher PRIMITIVE_TYPE_TOKENS = ITokenMatcher
			.anyOfType(ETokenType.SIGNED, ETokenType.UNSIGNED, ETokenType.BOOL, ETokenType.CHAR, ETokenType.SHORT,
					ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.VOID);

	/**
	 * Class names, which are not considered specific enough to be used alone in a
	 * potential exception.
	 */
	private static final Set<String> GENERIC_EXCEPTION_NAMES = CollectionUtils.asHashSet("NSException", "id");

	/**
	 * Names of the simple statements leading to unconditional exit of a
	 * switch-case.
	 */
	private static final Set<String> UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES = CollectionUtils.asHashSet("break",
			"return", "goto", "continue", "@throw", "abort", "exit", "_Exit", "__builtin_trap");
	/**
	 * Names of the statements leading to unconditional exit of a switch-case
	 * when the switch nesting is deeper than 1.
	 */
	private static final Set<String> UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES = CollectionUtils
			.asHashSet("return", "@throw", "abort", "exit", "_Exit", "__builtin_trap");

	/**
	 * Creates an {@link ObjectiveCLanguageFeatureParser} for Objective-C. For
	 * other languages use the more specific parsers.
	 */
	ObjectiveCLanguageFeatureParser() {

		// Member access in Objective-C uses only the dot.
		super(ELanguage.OBJECTIVE_C, PRIMITIVE_TYPE_TOKENS,
				new CLikeVariableUseExtractor(ETokenType.DOT, VALID_IDENTIFIERS));
	}

	@Override
	public boolean isImport(ShallowEntity entity) {
		// Only "@import" meta entities count here.
		return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("@import");
	}


	/**
	 * Returns true for names such as "NSException" or "id", which are too unspecific to identify
	 * an exception alone.
	 */
	public boolean isGenericExceptionClass(String className) {
		return GENERIC_EXCEPTION_NAMES.contains(className);
	}

	@Override
	public List<IToken> extractParameterTokens(List<IToken> methodStartTokens) {
		return extractObjectiveCParameterTokens(methodStartTokens);
	}

	/**
	 * An "else" is judged together with its preceding if/else-if branches. Any other entity must
	 * itself be an exit statement.
	 */
	public boolean isUnconditionalSwitchExit(ShallowEntity lastEntity, boolean isNestedSwitch) {
		if (lastEntity.getSubtype().equals("else")) {
			return isUnconditionalSwitchExitGivenElseAsLastEntity(lastEntity, isNestedSwitch);
		}
		return isCaseOrDefaultExitStatement(lastEntity, isNestedSwitch);
	}

	/** Handles if-structures with an else as last entity. */
	private boolean isUnconditionalSwitchExitGivenElseAsLastEntity(ShallowEntity lastEntity, boolean isNestedSwitch) {
		// An else whose own body does not end in an exit statement already lets control fall
		// through.
		if (!isUnconditionalSwitchExit(lastEntity.getChildren(), isNestedSwitch)) {
			return false;
		}
		List<ShallowEntity> siblings = lastEntity.getParent().getChildren();
		int index = siblings.indexOf(lastEntity);
		index--;
		// Walks back over the "else if" siblings just before the else. Every branch must end in an
		// exit, else one path falls through. The loop stops at index 0 or at the first non-"else
		// if", which is taken as the leading "if".
		while (index > 0 && "else if".equals(siblings.get(index).getSubtype())) {
			if (!isUnconditionalSwitchExit(siblings.get(index).getChildren(), isNestedSwitch)) {
				return false;
			}
			index--;
		}
		// The entity at the final index is the opening "if" of the chain. Its branch must also
		// exit for the whole chain to count as unconditional.
		return isUnconditionalSwitchExit(siblings.get(index).getChildren(), isNestedSwitch);
	}

	/**
	 * Returns if the list of {@link ShallowEntity} is an unconditional switch
	 * exit.
	 */
	private boolean isUnconditionalSwitchExit(List<ShallowEntity> entities, boolean isNestedSwitch) {
		// An empty body never counts as an exit. Otherwise only the last entity decides, which may
		// recurse into another else chain.
		return !entities.isEmpty() && isUnconditionalSwitchExit(CollectionUtils.getLast(entities), isNestedSwitch);
	}

	/**
	 * Only simple statements whose name is in the exit set for the given nesting count as exits.
	 */
	public boolean isCaseOrDefaultExitStatement(ShallowEntity entity, boolean isNestedSwitch) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& entity.getSubtype().equals("simple statement")
				&& getUnconditionalSwitchExitStatementNames(isNestedSwitch).contains(entity.getName());
	}

	/** Returns which statements lead to an unconditional exit. */
	private static Set<String> getUnconditionalSwitchExitStatementNames(boolean isNestedSwitch) {
		// Inside a nested switch, "break", "continue" and "goto" are left out, so only statements
		// that exit the enclosing function or program count.
		if (isNestedSwitch) {
			return UNCONDITIONAL_NESTED_SWITCH_EXIT_STATEMENT_NAMES;
		}
		return UNCONDITIONAL_SWITCH_EXIT_STATEMENT_NAMES;
	}

	public Optional<String> getSuperClassName(ShallowEntity entity) {
		int inheritanceSequenceIndex = TokenStreamUtils.firstTokenOfTypeSequence(entity.ownStartTokens(), 0,
				ETokenType.COLON, ETokenType.IDENTIFIER);
		// A colon followed by an identifier marks the superclass. The size check guards the read
		// of the token after the colon. In "@interface Foo : Bar", the index of ":" plus one
		// yields "Bar".
		if (inheritanceSequenceIndex != -1 && entity.ownStartTokens().size() != inheritanceSequenceIndex + 1) {
			return Optional.of(entity.ownStartTokens().get(inheritanceSequenceIndex + 1).getText());
		}
		return Optional.empty();
	}

	@Override
	public Pair<List<IToken>, String> getModifiersAndReturnType(ShallowEntity method) {
		return getObjectiveCReturnTypeAndModifiers(method);
	}
}
