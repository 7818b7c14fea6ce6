/*
 * Makes Jackson decide whether a property is required from the JSpecify @Nullable annotation.
 * setupModule inserts the private introspector. For each member Jackson asks about,
 * hasRequiredMarker finds the member's annotated type through getAnnotatedTypeForMember and
 * answers required exactly when @Nullable is absent from that type. Every other introspection
 * question falls through to the no-op base class.
 */
package com.melnevo.ui.openapi.introspect;

import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.AnnotatedParameter;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;

import org.jspecify.annotations.Nullable;

/**
 * Jackson module that understands the {@link Nullable} annotation and uses it to figure out if a member
 * is required or not. A member is only required, if it is not annotated nullable.
 */
public class NullableAnnotationIntrospectorModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	@Override
	public void setupModule(SetupContext context) {
		// Inserting rather than appending gives this introspector precedence over the
		// introspectors already registered.
		context.insertAnnotationIntrospector(new NullableAnnotationIntrospector());
	}

	public static AnnotatedType getAnnotatedTypeForMember(AnnotatedMember member) {
		if (member instanceof AnnotatedField annotatedField) {
			return annotatedField.getAnnotated().getAnnotatedType();
		} else if (member instanceof AnnotatedMethod annotatedMethod) {
			return annotatedMethod.getAnnotated().getAnnotatedReturnType();
		} else if (member instanceof AnnotatedParameter annotatedParameter) {
			int index = annotatedParameter.getIndex();
			// The parameter's index selects its entry among the annotated parameter types of the
			// owning constructor or method.
			return ((Executable) annotatedParameter.getOwner().getAnnotated())
					.getAnnotatedParameterTypes()[index];
		}
		throw new IllegalArgumentException(
				"Unexpected member type " + member.getClass() + " for " + member.getName() + "!");
	}

	private static class NullableAnnotationIntrospector extends NopAnnotationIntrospector {

		private static final long serialVersionUID = 1L;

		@Override
		public Boolean hasRequiredMarker(AnnotatedMember member) {
			return !getAnnotatedTypeForMember(member).isAnnotationPresent(Nullable.class);
		}
	}

}
