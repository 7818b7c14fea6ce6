package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;

import java.util.List;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Checks that AssertJ "assertThat(..)" calls are followed by an assertion and
 * that the chain does not end with "as(..)".
 */
@Check(id = "cqse-correct-assert-that-assertions", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE) 
public class CorrectAssertThatAssertionsCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Finds only single-argument calls to AssertJ's Assertions.assertThat. The type resolver
		// handles both imported and fully qualified uses.
		List<JavaMethodCallMatcher.MethodCall> methodCalls = JavaMethodCallMatcher.create()
				.onTypes("org.assertj.core.api.Assertions")
				.withTargetMethodNames("assertThat")
				.withParameterCount(1, 1)
				.find(context, new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption())));
		
		for(JavaMethodCallMatcher.MethodCall methodCall : methodCalls) {
			processEntity(methodCall);
		}
		
	}

	private void processEntity(JavaMethodCallMatcher.MethodCall methodCall) {
		List<JavaMethodCallMatcher.ChainedCall> secondaryCalls = methodCall.findChainedCalls();
		
		// Only the last call in the chain is tested, so "as(..)" placed before a real assertion is
		// accepted.
		if(!secondaryCalls.isEmpty() && secondaryCalls.getLast().methodName().equals("as")) {
			// "as" only describes an assertion, so it should not be the last method in the chain
			buildFinding(MarkupUtils.formatAsSourceCode("as(..)") + " should not be the last method in the chain", buildLocation().forEntityFirstLine(methodCall.entity())).createAndStore(); 
		}
		
		// The two conditions cannot both hold, so each call yields at most one finding.
		if(secondaryCalls.isEmpty()) {
			// "assertThat" without any chained call does not assert anything
			buildFinding(MarkupUtils.formatAsSourceCode("assertThat(..)") + " should be followed by an assertion specification", buildLocation().forEntityFirstLine(methodCall.entity())).createAndStore();
		}
	}
	
}
