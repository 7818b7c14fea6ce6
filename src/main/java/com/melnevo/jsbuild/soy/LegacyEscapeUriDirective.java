package com.melnevo.jsbuild.soy;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcPrintDirective;
import com.google.template.soy.shared.restricted.SoyPurePrintDirective;

import java.util.List;
import java.util.Set;

/**
 * Print directive {@code |legacyEscapeUri} that percent-encodes the printed value as a URI component. Soy reserves
 * its own {@code |escapeUri} for the escaping it inserts itself, so templates use this one.
 */
@Singleton
@SoyPurePrintDirective
public class LegacyEscapeUriDirective implements SoyJsSrcPrintDirective {

	@Override
	public String getName() {
		return "|legacyEscapeUri";
	}

	@Override
	public Set<Integer> getValidArgsSizes() {
		return ImmutableSet.of(0);
	}

	@Override
	public JsExpr applyForJsSrc(JsExpr value, List<JsExpr> args) {
		return new JsExpr("encodeURIComponent(String(" + value.getText() + "))", Integer.MAX_VALUE);
	}
}
