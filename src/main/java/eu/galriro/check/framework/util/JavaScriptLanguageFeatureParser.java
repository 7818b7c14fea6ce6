package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides information about some JavaScript-specific features.
 * 
 * @see LanguageFeatureParser
 */
public class JavaScriptLanguageFeatureParser implements ILanguageFeatureParser {

	/** List of identifiers used as keywords for describing mocha tests */
	private static final Set<String> MOCHA_SUITE_FUNCTIONS = Set.of("describe", "suite");

	/** This parser is supposed to be obtained via {@link LanguageFeatureParser}. */
	/* package */ JavaScriptLanguageFeatureParser() {
		// Singleton
	}

	@Override
	public ELanguage getLanguage() {
		return ELanguage.JAVASCRIPT;
	}

	/**
	 * Whether the given entity starts a mocha suite, according to its parent's
	 * name (relying on the AST interpretation as provided by the shallow parser).
	 * 
	 * @param entity
	 *            The entity whose parent is checked for being a mocha suite
	 *            statement.
	 * 
	 * @return Whether the given entity starts a mocha suite
	 */
	public boolean isMochaSuiteBlock(ShallowEntity entity) {
		// A null parent means the entity is at top level, which can never be a suite block, so
		// false is returned rather than dereferencing it.
		ShallowEntity parentEntity = entity.getParent();
		return parentEntity != null && parentEntity.getType() == EShallowEntityType.STATEMENT
				&& parentEntity.getName() != null && MOCHA_SUITE_FUNCTIONS.contains(parentEntity.getName());
	}

	/**
	 * Whether the given entity is a constructor of a class (either ES5 or ES6).
	 * 
	 * @param entity
	 *            The {@link ShallowEntity} to check.
	 * @return <code>true</code> if the given entity is a constructor,
	 *         <code>false</code> otherwise.
	 */
	public boolean isConstructor(ShallowEntity entity) {
		// ES6 is tested first because it only compares type and subtype, while the ES5 test may
		// walk tokens and children.
		return isES6ClassConstructor(entity) || isES5ClassConstructor(entity);
	}

	/**
	 * Whether the given entity is an instance constructor of an ES6 class.
	 * 
	 * @param entity
	 *            The {@link ShallowEntity} to check.
	 * @return <code>true</code> if the given entity is an instance constructor,
	 *         <code>false</code> otherwise.
	 */
	@VisibleForTesting
	boolean isES6ClassConstructor(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && "constructor".equals(entity.getSubtype());
	}

	/**
	 * Whether the given entity is an ES5 class constructor.
	 * 
	 * <p>
	 * An ES5 constructor is either a named function, or an assigned function
	 * defined in a top-level immediately invoked function expression. Its name
	 * must start with an upper case character, and it must not have a return
	 * statement that returns JSX (as such functions are rather React components).
	 * Please note that this is according to best effort.
	 * 
	 * @param entity
	 *            The {@link ShallowEntity} to evaluate.
	 * @return <code>true</code> if the given <code>entity</code> is an ES5 class
	 *         constructor, <code>false</code> otherwise.
	 */
	@VisibleForTesting
	boolean isES5ClassConstructor(ShallowEntity entity) {
		String entityName = entity.getName();
		// A named function qualifies anywhere; an assigned function only qualifies when its direct
		// parent is a top-level immediately invoked function expression.
		boolean functionTypeMatches = "named function".equals(entity.getSubtype()) ||
				(isDefinedInTopLevelImmediatelyInvokedFunctionExpression(entity)
						&& ("assigned function").equals(entity.getSubtype()));
		// The null check on the name must stay before charAt, and an empty name would make
		// charAt(0) throw, so the shallow parser is relied on to never give an empty name.
		return entity.getType() == EShallowEntityType.METHOD && (functionTypeMatches) && entityName != null
				&& Character.isUpperCase(entityName.charAt(0)) && !hasReturnStatementWithJSX(entity);
	}

	/**
	 * Determines whether the given entity is defined within a method whose
	 * subtype starts with "AngularJS".
	 * 
	 * @param entity
	 *            The entity to identify whether it is defined in an AngularJS
	 *            method.
	 * @return <code>true</code> if the given entity is defined in an AngularJS
	 *         method
	 */
	public boolean isDefinedInAngularJsMethod(ShallowEntity entity) {
		return ShallowEntityTraversalUtils.findParentEntity(entity,
				parentEntity -> parentEntity.getType() == EShallowEntityType.METHOD
						&& parentEntity.getSubtype() != null && parentEntity.getSubtype().startsWith("AngularJS"))
								.isPresent();
	}

	/**
	 * Determines whether the given entity is defined within a YUI module.
	 * 
	 * @param entity
	 *            The entity to identify whether it is defined in a YUI module or
	 *            not
	 * @return <code>true</code> if the given entity is defined in a YUI module
	 *         block
	 */
	public boolean isDefinedInYuiModule(ShallowEntity entity) {
		return ShallowEntityTraversalUtils.findParentEntity(entity,
				parentEntity -> parentEntity.getType() == EShallowEntityType.MODULE
						&& "YUI module".equals(parentEntity.getSubtype())).isPresent();
	}

	/**
	 * Whether the parent of <code>entity</code> is a top-level immediately
	 * invoked function expression.
	 * 
	 * @param entity
	 *            {@link ShallowEntity}
	 * @return boolean
	 */
	@VisibleForTesting
	boolean isDefinedInTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity entity) {
		// Top-level entities have no parent, so they cannot sit inside an immediately invoked
		// function expression.
		if (entity.getParent() == null) {
			return false;
		}
		return isTopLevelImmediatelyInvokedFunctionExpression(entity.getParent());
	}

	/**
	 * @return whether <code>entity</code> is an immediately invoked function
	 *         expression, i.e. an anonymous function in a local variable
	 *         declaration or in a statement starting with a parenthesis, which is
	 *         directly called.
	 */
	public boolean isTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return false;
		}

		ShallowEntity topParent = entity.getParent();
		// getSubtype is called without a null check here, so the parent is expected to always
		// carry a subtype.
		boolean isLocalVariableDeclaration = topParent.getSubtype().equals("local variable");
		// local variables reported in this fashion don't have an explicit function
		// declaration, but rather an anonymous function declaration; by inspecting the
		// surrounding tokens and determining whether the expression is actually called,
		// it can be determined that a particular anonymous function is invoked
		boolean isStatementStartingWithParens = topParent.getSubtype().equals("simple statement")
				&& topParent.getName() != null && topParent.getName().equals("(");
		// Only anonymous functions under a local variable or a statement opening with "(" are
		// considered; everything else is false.
		if (entity.getSubtype().equals("anonymous function")
				&& (isLocalVariableDeclaration || isStatementStartingWithParens)) {
			List<IToken> tokens = topParent.getAllTokensOfFile();
			// checking for ")(" at the end of the function
			int parentEnd = entity.getEndTokenIndex();
			// The function must end in ")" directly followed by "(", i.e.
			// "(function(){...})(...)". When the function ends on the last token of the file it
			// cannot be called.
			if (parentEnd >= tokens.size() - 1 || tokens.get(parentEnd).getType() != ETokenType.RPAREN
					|| tokens.get(parentEnd + 1).getType() != ETokenType.LPAREN) {
				return false;
			}

			// check for a ")" in one of the two tokens before the end of the enclosing
			// entity
			int topParentEnd = topParent.getEndTokenIndex() - 2;
			return tokens.get(topParentEnd).getType() == ETokenType.RPAREN
					|| tokens.get(topParentEnd + 1).getType() == ETokenType.RPAREN;
		} else {
			return false;
		}
	}

	/**
	 * Whether one of the ancestors of the given <code>entity</code> is defined in
	 * a top-level immediately invoked function expression. Refer to
	 * {@link #isTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity)}. The
	 * search stops at the first ancestor that is a constructor.
	 * 
	 * @param entity
	 *            {@link ShallowEntity} whose ancestors are checked
	 * @return <code>true</code> if an ancestor (below the first constructor) is
	 *         defined in a top-level immediately invoked function expression,
	 *         else <code>false</code>
	 */
	public boolean isDefinedInLowerLevelOfTopLevelImmediatelyInvokedFunctionExpression(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		// Recursion stops at the first constructor ancestor, so functions inside such a
		// constructor are not attributed to the surrounding immediately invoked function
		// expression.
		if (parent != null && !isConstructor(parent)) {
			if (isDefinedInTopLevelImmediatelyInvokedFunctionExpression(parent)) {
				return true;
			}
			return isDefinedInLowerLevelOfTopLevelImmediatelyInvokedFunctionExpression(parent);
		}
		return false;
	}

	/**
	 * @param entity
	 *            the {@link ShallowEntity} to check
	 * @return true, if the given{@link ShallowEntity} is a method defined within an
	 *         immediately returned object literal
	 */
	public boolean isMethodDefinedInImmediatelyReturnedObject(ShallowEntity entity) {
		// Only a direct parent named "return" counts; a method nested deeper in the returned
		// literal is not matched.
		return entity.getSubtype() != null && entity.getSubtype().equals("attribute function")
				&& entity.getParent() != null && "return".equals(entity.getParent().getName());
	}

	/**
	 * @param entity
	 *            to check
	 * @return <code>true</code> if <code>entity</code> contains at least one
	 *         <code>{@link ETokenType#JSX
	 * }</code> token.
	 */
	private static boolean containsJSXToken(ShallowEntity entity) {
		// Only the entity's own tokens are searched, not those of its children.
		return entity.ownTokens()
				.stream()
				.flatMap(Collection::stream)
				.anyMatch(t -> t.getType() == ETokenType.JSX);
	}

	/**
	 * @param entity
	 *            to check
	 * @return whether the given entity has a return statement which returns JSX.
	 */
	private static boolean hasReturnStatementWithJSX(ShallowEntity entity) {
		// Only direct statement children are inspected, so a JSX return nested in a block or inner
		// function is not seen.
		if (!entity.hasChildren()) {
			return false;
		}

		return entity.getChildrenOfType(EShallowEntityType.STATEMENT)
				.stream()
				.anyMatch(e -> "simple statement".equals(e.getSubtype()) &&
						ETokenType.RETURN.toString().equalsIgnoreCase(e.getName()) &&
						containsJSXToken(e));
	}

}
