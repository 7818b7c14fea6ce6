/*
 * Flags disabled JUnit tests that give no reason, and JUnit 4 assumptions called with a boolean
 * constant, in test code only. execute runs the two passes in turn. flagDisabledTests reuses
 * DisabledJunitCheckUtils and reports only entries without a rationale. flagConstantAssertions
 * finds single-argument assumeTrue and assumeFalse calls on org.junit.Assume and compares the
 * argument text with fixed constant spellings.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;

import java.util.List;
import java.util.Set;

/**
 * Reports disabled JUnit tests without an explanation and JUnit assumptions
 * that are called with a boolean constant.
 */
@Check(id = "java:S1607", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, target = ECheckTarget.TEST_CODE)
public class IgnoredTestsCheckWithoutRationaleCheck extends CheckImplementationBase {

	/**
	 * Matcher for JUnit "assumeTrue"/"assumeFalse" calls with a single parameter.
	 */
	private static final JavaMethodCallMatcher NON_CONFORMING_JUNIT_ASSUME_CALLS = JavaMethodCallMatcher.create()
				.onTypes("org.junit.Assume")
				.withTargetMethodNames("assumeTrue", "assumeFalse")
				.withParameterCount(1);

	@Override
	public void execute() throws CheckException {
		// Non-test files end here before any tree is read, so neither pass runs for them.
		if(!context.isTestCode()) {
			return;
		}
		flagDisabledTests();
		flagConstantAssertions();
	}

	private void flagDisabledTests() throws CheckException {
		List<DisabledJunitCheckUtils.DisabledJUnitCheck> disabledJunitTests = DisabledJunitCheckUtils
				.findDisabledJunitTests(context.getRootEntity(getCodeViewOption()));
		for (DisabledJunitCheckUtils.DisabledJUnitCheck disabledJunitTest : disabledJunitTests) {
			// An annotation with a non-blank message passes; the finding names the annotation as
			// written, e.g. @Ignore or @org.junit.Ignore.
			if(disabledJunitTest.rationale() == null) {
				buildFinding("Either add an explanation about why this test is skipped or remove the `" + '@' + disabledJunitTest.annotation() + "` annotation", buildLocation().forEntityFirstLine(disabledJunitTest.entity())).createAndStore();
			}
		}
	}

	private void flagConstantAssertions() throws CheckException {
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));

		for (JavaMethodCallMatcher.MethodCall assumeCall : NON_CONFORMING_JUNIT_ASSUME_CALLS.find(context, typeResolver)) {
			// Only calls whose entity has a method entity as its direct parent are checked; a null
			// parent or any other parent type skips the call.
			if (assumeCall.entity().getParent() == null || assumeCall.entity().getParent().getType() != EShallowEntityType.METHOD) {
				continue;
			}
			// The matcher only accepts one parameter, so getFirst exists; its tokens are joined,
			// turning Boolean . FALSE into Boolean.FALSE.
			String parameterValue = TokenStreamTextUtils.concatTokenTexts(assumeCall.parameters().getFirst());
			// The call token holds the method name, which decides which constant makes the
			// assumption fail.
			String calledMethod = assumeCall.token().getText();
			// Flag assumptions that always fail because of a boolean constant
			if ((calledMethod.equals("assumeTrue") && Set.of("false", "Boolean.FALSE").contains(parameterValue))
					|| (calledMethod.equals("assumeFalse") && Set.of("true", "Boolean.TRUE").contains(parameterValue))) {
				// assumeTrue(false) or assumeFalse(Boolean.TRUE) always fails and so always skips
				// the test; the finding is placed on the first token of the argument.
				buildFinding("This assumption is called with a boolean constant; remove it or, to skip this test use an `@Ignore`/`@Disabled` annotation in combination with an explanation about why it is skipped", buildLocation().forToken(assumeCall.parameters().getFirst().getFirst())).createAndStore();
			}
		}
	}
}
