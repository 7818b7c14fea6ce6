package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Enforces the naming-convention for Java test classes. Based on a regular
 * expression, this check searches through a source tree to look for classes
 * that contain test-methods and reports those whose name does not match the
 * pattern. The check will ignore abstract test classes and nested test classes.
 */
@Check(id = "cqse-test-class-naming-convention", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class TestClassNamingConventionCheck extends CheckImplementationBase {

	/**
	 * Simple names (i.e., not fully qualified) of types that are considered
	 * test-annotations.
	 */
	public static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = CollectionUtils.asHashSet("Test", "ParameterizedTest",
			"RepeatedTest", "TestFactory");

	/** The fully qualified types of the test-annotations */
	public static final Set<String> TEST_ANNOTATION_QUALIFIED_NAMES = CollectionUtils.asHashSet("org.junit.Test",
			"org.junit.jupiter.api.Test", "org.junit.jupiter.params.ParameterizedTest",
			"org.junit.jupiter.api.RepeatedTest", "org.junit.jupiter.api.TestFactory");

	/**
	 * The whole simple class name must match, since the pattern is applied with matches rather
	 * than find.
	 */
	@CheckOption(name = "Test class naming convention: naming pattern", description = "The name of a test class has to match this regular expression.")
	private String nameRegex = "^.*Test$";

	/** The {@link #nameRegex} as a pattern. */
	private Pattern namePattern;

	@Override
	public void initialize() {
		// Compiled once per check instance after options are set; an invalid expression fails here
		// rather than per file.
		namePattern = Pattern.compile(nameRegex);
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	/** Process type entities */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// Types without an annotated test method are never checked, whatever their name.
		if (!hasTestMethods(entity)) {
			return;
		}

		if (isAbstractClass(entity) || isNestedTestClass(entity)) {
			return;
		}

		// Types without a name, such as anonymous ones, are skipped.
		if (entity.getName() != null && !namePattern.matcher(entity.getName()).matches()) {
			// The message shows the raw configured expression, not the compiled pattern.
			buildFinding("The class `" + entity.getName() + "` does not match the pattern `" + nameRegex + "`",
					buildLocation().forLine(entity.getStartLine(), ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
							.createAndStore();
		}
	}

	/** Checks if the given type has at least one test method */
	private static boolean hasTestMethods(ShallowEntity type) throws CheckException {
		// Only direct method children are inspected, so test methods inherited from a superclass
		// do not make a type a test class.
		return select(type, "METHOD").stream()
				.anyMatch(m -> CLikeLanguageFeatureParserBase.getAnnotations(m).stream()
						.anyMatch(TestClassNamingConventionCheck::isTestAnnotation));
	}

	/** Checks if the passed annotation is a test annotation */
	public static boolean isTestAnnotation(ShallowEntity annotationEntity) {
		// An annotation counts when its name is in either the simple or the qualified set.
		return CLikeLanguageFeatureParserBase.isSpecificAnnotation(annotationEntity,
				CollectionUtils.unionSet(TEST_ANNOTATION_SIMPLE_NAMES, TEST_ANNOTATION_QUALIFIED_NAMES));
	}

	/** Checks if the given type is a nested-test class */
	private static boolean isNestedTestClass(ShallowEntity entity) {
		// An annotation such as Nested is a separate sibling entity placed directly before the
		// type, so the preceding sibling is examined.
		List<ShallowEntity> parentsChildren = entity.getParent().getChildren();
		int indexOfEntityInParentsChildren = parentsChildren.indexOf(entity);

		// A type that is the first child of its parent has no preceding annotation and is
		// therefore never treated as nested.
		return indexOfEntityInParentsChildren != 0
				&& "Nested".equals(parentsChildren.get(indexOfEntityInParentsChildren - 1).getName());
	}

	/** Checks if the given type is an abstract class */
	private static boolean isAbstractClass(ShallowEntity entity) {
		// Only the type's own header tokens are searched, so abstract methods inside do not make
		// it count as abstract.
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.ABSTRACT);
	}
}
