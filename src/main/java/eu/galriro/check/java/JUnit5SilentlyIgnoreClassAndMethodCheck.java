/*
 * Reports JUnit 5 test methods that are private, static or not void, and private @Nested classes
 * that contain test methods. execute first records in a shared field whether the file lacks a
 * JUnit 5 import, then runs the method check and the class check, both of which read that field
 * through isJunit5TestAnnotation. The field must therefore be set before either check runs.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(id = "java:S5810", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JUnit5SilentlyIgnoreClassAndMethodCheck extends CheckImplementationBase {

	/**
	 * Set on each execute call; when true, only the fully qualified annotation name is accepted,
	 * because a bare simple name cannot be assumed to be the JUnit 5 one.
	 */
	private boolean hasNoJunit5Import = false;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		hasNoJunit5Import = LanguageFeatureParser.JAVA.hasNoJUnit5Import(ast);

		checkJUnitMethods();
		checkClassesWithJUnitNestedAnnotation();
	}

	private void checkJUnitMethods() throws CheckException {
		List<ShallowEntity> junitTestMethods = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD)
				.stream().filter(this::isJunit5TestMethod).toList();

		// The three rules are checked independently, so one method can receive up to three
		// findings.
		for (ShallowEntity method : junitTestMethods) {
			if (JavaLanguageFeatureParser.hasExplicitVisibility(method, ETokenType.PRIVATE)) {
				buildFinding("Remove this `private` modifier", buildLocation().forEntityFirstLine(method)).createAndStore();
			}

			if (JavaLanguageFeatureParser.isStatic(method)) {
				buildFinding("Remove this `static` modifier", buildLocation().forEntityFirstLine(method)).createAndStore();
			}

			List<IToken> methodReturnTypeTokens = CLikeLanguageFeatureParserBase.getMethodReturnType(method);
			// An empty return type is skipped; a multi-token type such as List<String>, or a
			// single token like int, is reported, while a lone void token is not.
			if (!methodReturnTypeTokens.isEmpty() && (methodReturnTypeTokens.size() > 1 || methodReturnTypeTokens.getFirst().getType() != ETokenType.VOID)) {
				buildFinding("Replace the return type by `void`", buildLocation().forEntityFirstLine(method)).createAndStore();
			}
		}
	}

	private void checkClassesWithJUnitNestedAnnotation() throws CheckException {
		// A class needs both the Nested annotation and an explicit private modifier to be
		// considered here.
		List<ShallowEntity> privateClassesMarkedWithNested = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE)
				.stream().filter(type -> isJunit5NestedClass(type) && JavaLanguageFeatureParser.hasExplicitVisibility(type, ETokenType.PRIVATE)).toList();

		for (ShallowEntity typeMarkedWithNested : privateClassesMarkedWithNested) {
			// A private nested class is only reported when at least one method found under it
			// carries the Test annotation.
			boolean hasAnyTestMethods = ShallowEntityTraversalUtils.listEntitiesOfType(List.of(typeMarkedWithNested), EShallowEntityType.METHOD).stream()
					.anyMatch(this::isJunit5TestMethod);
			if (hasAnyTestMethods) {
				buildFinding("Remove this `private` modifier", buildLocation().forEntityFirstLine(typeMarkedWithNested)).createAndStore();
			}
		}
	}

	private boolean isJunit5TestMethod(ShallowEntity method) {
		return isJunit5TestAnnotation(method, "Test");
	}

	private boolean isJunit5NestedClass(ShallowEntity type) {
		return isJunit5TestAnnotation(type, "Nested");
	}

	private boolean isJunit5TestAnnotation(ShallowEntity method, String simpleName) {
		// For example, "Test" becomes "org.junit.jupiter.Test", which is matched alongside the
		// simple name unless the file has no JUnit 5 import.
		String fullyQualifiedTestAnnotation = "org.junit.jupiter." + simpleName;

		if (hasNoJunit5Import) {
			return JavaLanguageFeatureParser.hasAnnotation(method, CollectionUtils.asHashSet(fullyQualifiedTestAnnotation));
		} else {
			return JavaLanguageFeatureParser.hasAnnotation(method, CollectionUtils.asHashSet(simpleName, fullyQualifiedTestAnnotation));
		}
	}
}
