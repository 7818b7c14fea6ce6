/*
 * Provides the Soy function startsWith for the JavaScript backend only. At compile time it turns a
 * template call with two arguments into goog.string.startsWith(string,prefix) in the generated
 * Closure code.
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
 * Soy function to determine whether a string has a given prefix.
 */
@Singleton
@SoyPureFunction
public class StringStartsWithSoyFunction implements SoyJsSrcFunction {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "startsWith";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		// Exactly two arguments are accepted, the string first and the prefix second, and the Soy
		// compiler rejects other counts.
		return ImmutableSet.of(2);
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		String string = args.get(0).getText();
		String prefix = args.get(1).getText();

		// The argument expressions are copied in as they are. Integer.MAX_VALUE precedence marks
		// the function call as atomic, so no extra parentheses are needed when it is nested.
		return new JsExpr("goog.string.startsWith(" + string + "," + prefix + ")", Integer.MAX_VALUE);
	}
}
