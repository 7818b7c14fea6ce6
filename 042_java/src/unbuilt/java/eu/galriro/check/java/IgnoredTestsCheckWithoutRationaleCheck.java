/*
 * In test code only, reports disabled JUnit tests that carry no rationale, and one-argument assume
 * calls whose argument is a boolean constant that would skip the test. Disabled tests come from
 * DisabledJunitCheckUtils. Assume calls come from the static matcher, run with a type resolver
 * built from the file's root entity.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

@Check(id = "java:S1607", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class IgnoredTestsCheckWithoutRationaleCheck extends CheckImplementationBase {

	/**
	 * Matches only single-argument assumeTrue and assumeFalse calls on org.junit.Assume.
	 */
	private static final JavaMethodCallMatcher NON_CONFORMING_JUNIT_ASSUME_CALLS = JavaMethodCallMatcher
			.create().onTypes("org.junit.Assume").withTargetMethodNames("assumeTrue", "assumeFalse")
			.withParameterCount(1);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Production code is skipped entirely, so neither pass runs there.
		if (!context.isTestCode()) {
			return;
		}

		flagDisabledTests();

		flagConstantAssertions();

	}

	private void flagDisabledTests() throws CheckException {

		List<DisabledJunitCheckUtils.DisabledJUnitCheck> disabledTests = DisabledJunitCheckUtils.findDisabledJunitTests(
				context.getAbstractSyntaxTree(getCodeViewOption()));

		for (DisabledJunitCheckUtils.DisabledJUnitCheck disabledCheck : disabledTests) {
			if (disabledCheck.rationale() == null) {
				buildFinding("Either add an explanation about why this test is skipped or remove the `@" + disabledCheck.annotation() + "` annotation",
						buildLocation().forEntityFirstLine(disabledCheck.entity())).createAndStore();
			}
		}
	}

	private void flagConstantAssertions() throws CheckException {
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));

		List<JavaMethodCallMatcher.MethodCall> assumeCalls = NON_CONFORMING_JUNIT_ASSUME_CALLS.find(context, typeResolver);

		for (JavaMethodCallMatcher.MethodCall assumeCall : assumeCalls) {
			// A call is only considered when its statement sits directly in a method. A statement
			// without a parent, or with a parent of another entity type, is skipped.
			if (assumeCall.statement().getParent() == null
					|| assumeCall.statement().getParent().getType() != EShallowEntityType.METHOD) {
				continue;
			}

			// The argument is compared as joined token text, so only the exact spellings below
			// match; !true or a variable holding false is not reported.
			String parameterValue = TokenStreamTextUtils.concatTokenTexts(assumeCall.parameters().getFirst());
			String calledMethod = assumeCall.token().getText();

			// && binds tighter than ||, so the test reads as two pairs: assumeTrue(false) and
			// assumeTrue(Boolean.FALSE) are reported, as is assumeFalse(true), while
			// assumeFalse(false) is not.
			if (calledMethod.equals("assumeTrue") && StringUtils.equalsOneOf(parameterValue, "false", "Boolean.FALSE") ||
				calledMethod.equals("assumeFalse") && StringUtils.equalsOneOf(parameterValue, "true", "Boolean.TRUE")) {
				// The finding points at the first token of the first argument.
				buildFinding("This assumption is called with a boolean constant"
					+ "; remove it or, to skip this test use an `@Ignore`/`@Disabled` annotation in combination with an explanation about why it is skipped",
						buildLocation().forToken((IToken) assumeCall.parameters().getFirst().getFirst())).createAndStore();
			}
		}
	}
}
