package org.solmerio.engine.index.shared.stacktrace.visitor;

import org.solmerio.engine.index.shared.stacktrace.component.ExceptionRepresentation;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.index.shared.stacktrace.component.Stacktrace;

/** Visits the components of a parsed stacktrace. */
public interface IStacktraceVisitor {

	/** Visits a whole stacktrace. */
	void visit(Stacktrace stacktrace);

	/** Visits an exception of a stacktrace. */
	void visit(ExceptionRepresentation exception);

	/** Visits a stack frame of an exception. */
	void visit(StackFrame stackFrame);
}
