/*
 * Registers the custom Soy print directive and functions with Guice so the Soy compiler can find
 * them when this module is installed. Each class joins a multibound set of SoyPrintDirective or
 * SoyFunction bindings, which other modules may also add to.
 */
package com.melnevo.jsbuild.soy;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;
import com.google.template.soy.shared.restricted.SoyPrintDirective;

/**
 * Module that configures Soy custom elements.
 */
public class SolmeRioSoyModule extends AbstractModule {

	/** {@inheritDoc} */
	@Override
	protected void configure() {
		// Call order does not matter, since each call adds to its own independent set binding.
		bindPrintDirectives();
		bindSoyFunctions();
	}

	/** Binds custom print directives. */
	private Multibinder<SoyPrintDirective> bindPrintDirectives() {
		Multibinder<SoyPrintDirective> soyDirectivesSetBinder = Multibinder
				.newSetBinder(binder(), SoyPrintDirective.class);
		soyDirectivesSetBinder.addBinding().to(LegacyEscapeUriDirective.class);
		return soyDirectivesSetBinder;
	}

	/** Binds custom functions. */
	private void bindSoyFunctions() {
		// Guice builds each class itself, and the @Singleton on these functions makes it share one
		// instance.
		Multibinder<SoyFunction> soyDirectivesSetBinder = Multibinder.newSetBinder(binder(), SoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringEndsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringStartsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(ListContainsSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringContainsCaseInsensitiveSoyFunction.class);
	}
}
