package com.melnevo.index.stacktrace.visitor;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.component.Stacktrace;

/** Visits the components of a parsed stacktrace. */
public interface IStacktraceVisitor {

	/** Visits a whole stacktrace. */
	void visit(Stacktrace stacktrace);

	/** Visits an exception of a stacktrace. */
	void visit(ExceptionRepresentation exception);

	/** Visits a stack frame of an exception. */
	void visit(StackFrame stackFrame);
}
