package com.melnevo.core.runtime.impl.analysis.step;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

import com.melnevo.core.analysis.PostStepParameterInjection;

/**
 * A method of an analysis step (or of one of its parameter objects) annotated with {@link PostStepParameterInjection}:
 * it derives field values and is invoked after all parameters were injected. It takes no arguments.
 */
public final class AnalysisStepPostInjectionMethod {

	/** The method. */
	private final Method method;

	/** The parent fields leading from the analysis step to the object whose method is invoked. */
	private final List<Field> fieldStack;

	/**
	 * Constructor; makes the method and the parent fields accessible.
	 *
	 * @throws TriggerCompilationException if the method has parameters
	 */
	public AnalysisStepPostInjectionMethod(Method method, List<Field> fieldStack) throws TriggerCompilationException {
		if (method.getParameterCount() != 0) {
			throw new TriggerCompilationException("Method " + method + " annotated with "
					+ PostStepParameterInjection.class.getSimpleName() + " must not have parameters");
		}
		this.method = method;
		this.fieldStack = List.copyOf(fieldStack);
		method.setAccessible(true);
		fieldStack.forEach(field -> field.setAccessible(true));
	}

	/**
	 * Invokes the method on the given analysis step (or on its parameter object). Exceptions thrown by the method are
	 * rethrown unchecked.
	 */
	public void invoke(Object instance) {
		Object target = instance;
		try {
			for (Field field : fieldStack) {
				target = field.get(target);
			}
			method.invoke(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Method was made accessible in the constructor: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (e.getCause() instanceof Error error) {
				throw error;
			}
			throw new IllegalStateException("Post-injection method " + method + " failed: " + e.getCause(),
					e.getCause());
		}
	}

	/** Returns the method. */
	public Method getMethod() {
		return method;
	}

	@Override
	public String toString() {
		return "post-injection method: " + method.getDeclaringClass().getSimpleName() + "." + method.getName();
	}
}
