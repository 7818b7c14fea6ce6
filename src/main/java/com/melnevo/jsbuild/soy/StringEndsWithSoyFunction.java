/*
 * Provides the Soy function endsWith for the JavaScript backend only. At compile time it turns a
 * template call with two arguments into a call to Closure's goog.string.endsWith in the generated
 * code.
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
 * Soy function to determine whether a string has a given suffix.
 */
@Singleton
@SoyPureFunction
public class StringEndsWithSoyFunction implements SoyJsSrcFunction {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "endsWith";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		// The Soy compiler rejects a template that calls endsWith with any other number of
		// arguments.
		return ImmutableSet.of(2);
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		String string = args.get(0).getText();
		String suffix = args.get(1).getText();

		// The argument texts are pasted in as they are. A precedence of Integer.MAX_VALUE marks
		// the call as atomic, so Soy does not wrap it in parentheses when it sits inside a larger
		// expression.
		return new JsExpr("goog.string.endsWith(" + string + "," + suffix + ")", Integer.MAX_VALUE);
	}
}
