/*
 * Registers one custom Soy print directive and three Soy functions through Guice set multibinders,
 * so code that injects the set of SoyPrintDirective or SoyFunction gets them merged with other
 * modules' contributions.
 */
package com.melnevo.jsbuild.soy;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.template.soy.shared.restricted.SoyFunction;
import com.google.template.soy.shared.restricted.SoyPrintDirective;

public class MelnevoSoyModule extends AbstractModule {

  @Override
  protected void configure() {
    // The order of these calls doesn't matter, because each one builds its own set binding keyed
    // by element type.
    bindPrintDirectives();
    bindSoyFunctions();
  }

  private Multibinder<SoyPrintDirective> bindPrintDirectives() {
    Multibinder<SoyPrintDirective> soyDirectivesSetBinder = Multibinder
            .newSetBinder(binder(), SoyPrintDirective.class);
    // Guice constructs LegacyEscapeUriDirective itself, so that class needs an injectable
    // constructor.
    soyDirectivesSetBinder.addBinding().to(LegacyEscapeUriDirective.class);
    return soyDirectivesSetBinder;
  }

  private void bindSoyFunctions() {
    Multibinder<SoyFunction> soyDirectivesSetBinder = Multibinder.newSetBinder(binder(), SoyFunction.class);
    soyDirectivesSetBinder.addBinding().to(StringEndsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringStartsWithSoyFunction.class);
		soyDirectivesSetBinder.addBinding().to(StringContainsCaseInsensitiveSoyFunction.class);
  }
}
