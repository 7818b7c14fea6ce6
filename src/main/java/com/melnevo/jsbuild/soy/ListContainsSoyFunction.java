/*
 * Registers the Soy function listContains, which the JavaScript backend compiles into an inline
 * indexOf test on the first argument instead of a runtime helper.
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
 * Soy function to determine whether a list contains a given element.
 */
@Singleton
@SoyPureFunction
public class ListContainsSoyFunction implements SoyJsSrcFunction {

	@Override
	public String getName() {
		return "listContains";
	}

	@Override
	public Set<Integer> getValidArgsSizes() {
		// Exactly two arguments, the list first and the sought element second.
		return ImmutableSet.of(2);
	}

	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		// Both argument texts are parenthesized, so any operator inside them binds first; the
		// whole expression is parenthesized too, which justifies the maximal precedence.
		return new JsExpr("((" + args.get(0).getText() + ").indexOf(" + args.get(1).getText() + ") != -1)",
				Integer.MAX_VALUE);
	}
}
