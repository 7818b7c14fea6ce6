/*
 * Reports every JUnit test disabled with @Ignore or @Disabled. It uses DisabledJunitCheckUtils to
 * find them under the root entity and places each finding on the first line of the annotation.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

/**
 * Reports disabled JUnit tests ("@Ignore" and "@Disabled" annotations).
 */
@Check(id = "cqse-ignored-junit-test", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class IgnoredJUnitTestCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<DisabledJunitCheckUtils.DisabledJUnitCheck> disabledJunitTests = DisabledJunitCheckUtils.findDisabledJunitTests(context.getRootEntity(getCodeViewOption()));
		for (DisabledJunitCheckUtils.DisabledJUnitCheck disabledJunitTest : disabledJunitTests) {
			// A null rationale means no message or a blank one. Otherwise the message is quoted in
			// the finding, so @Ignore("flaky") gives "Avoid disabled JUnit tests (Disable message
			// is: `flaky`)".
			if (disabledJunitTest.rationale() == null) {
				buildFinding("Avoid disabled JUnit tests", buildLocation().forEntityFirstLine(disabledJunitTest.entity())).createAndStore();
			} else {
				buildFinding("Avoid disabled JUnit tests" + " (Disable message is: `" + disabledJunitTest.rationale() + "`)", buildLocation().forEntityFirstLine(disabledJunitTest.entity())).createAndStore();
			}
		}
	}
	
}
