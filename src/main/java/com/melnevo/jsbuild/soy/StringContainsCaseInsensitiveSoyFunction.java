/*
 * Registers the Soy function containsCaseInsensitive, which compiles to a call of Closure's
 * goog.string.caseInsensitiveContains with the two argument expressions passed in order.
 */
package com.melnevo.jsbuild.soy;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyPureFunction;

import java.util.List;
import java.util.Set;

/**
 * Soy function to determine whether a string contains another string, ignoring case.
 */
@Singleton
@SoyPureFunction
public class StringContainsCaseInsensitiveSoyFunction implements SoyJsSrcFunction {

	@Override
	public String getName() {
		return "containsCaseInsensitive";
	}

	@Override
	public Set<Integer> getValidArgsSizes() {
		// Argument order matters: the first is the string searched in, the second the string
		// sought.
		return ImmutableSet.of(2);
	}

	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		// Argument texts go in unparenthesized because each sits in its own call argument slot;
		// the call binds tightest, hence the maximal precedence.
		return new JsExpr("goog.string.caseInsensitiveContains(" + args.get(0).getText() + ","
				+ args.get(1).getText() + ")", Integer.MAX_VALUE);
	}
}
