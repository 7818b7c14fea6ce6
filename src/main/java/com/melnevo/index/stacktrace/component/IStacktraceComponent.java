package com.melnevo.index.stacktrace.component;

import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

/**
 * A part of a parsed stacktrace: the whole {@link Stacktrace}, one of its {@link ExceptionRepresentation}s or one of
 * their {@link StackFrame}s. Components that contain others accept them through {@code add}.
 */
public interface IStacktraceComponent {

	/** Adds a stack frame to this component; only exceptions contain stack frames. */
	default void add(StackFrame stackFrame) {
		throw new IllegalStateException(getClass().getSimpleName() + " contains no stack frames");
	}

	/** Adds an exception to this component; only stacktraces contain exceptions. */
	default void add(ExceptionRepresentation exception) {
		throw new IllegalStateException(getClass().getSimpleName() + " contains no exceptions");
	}

	/** Returns a readable form of this component, indented by the given nesting level. */
	String getStringRepresentation(int nestingLevel);

	/** Lets the given visitor visit this component. */
	void accept(IStacktraceVisitor stacktraceVisitor);
}
