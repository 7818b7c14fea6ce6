package com.melnevo.core.cdi.scope;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Qualifier;

/**
 * Qualifies the injected {@link CustomScopeContext} of the given scope annotation.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.TYPE })
public @interface Scoped {

	/** The scope annotation. */
	Class<? extends Annotation> value();

	/** Literal of the qualifier. */
	final class Literal extends AnnotationLiteral<Scoped> implements Scoped {

		private static final long serialVersionUID = 1L;

		/** The scope annotation. */
		private final Class<? extends Annotation> value;

		private Literal(Class<? extends Annotation> value) {
			this.value = value;
		}

		/** Creates the qualifier for the given scope. */
		public static Literal of(Class<? extends Annotation> scope) {
			return new Literal(scope);
		}

		@Override
		public Class<? extends Annotation> value() {
			return value;
		}
	}
}
