package com.melnevo.index.dataflow.controlflowgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.IToken;

/**
 * The variables a {@link ControlFlowNode} reads and writes, in the order of their tokens.
 */
public class ReadWriteInfo {

	/** Info of a node that reads and writes nothing. */
	public static final ReadWriteInfo EMPTY = new ReadWriteInfo();

	private final List<VariableRead> reads = new ArrayList<>();

	private final List<VariableWrite> writes = new ArrayList<>();

	/** Adds a read of the (normalized) variable at the token. */
	public void addRead(String variable, IToken token) {
		reads.add(new VariableRead(variable, token));
	}

	/** Adds a write. */
	public void addWrite(VariableWrite write) {
		writes.add(write);
	}

	/** Returns the reads. */
	public List<VariableRead> getAllReads() {
		return Collections.unmodifiableList(reads);
	}

	/** Returns the writes. */
	public List<VariableWrite> getAllWrites() {
		return Collections.unmodifiableList(writes);
	}

	/** Returns the names of the read variables. */
	public Set<String> getReadVariables() {
		Set<String> result = new LinkedHashSet<>();
		reads.forEach(read -> result.add(read.variable()));
		return result;
	}

	/** Returns the names of the written variables. */
	public Set<String> getWrittenVariables() {
		Set<String> result = new LinkedHashSet<>();
		writes.forEach(write -> result.add(write.getChangedVariable()));
		return result;
	}

	/** Returns the names of the declared variables. */
	public Set<String> getDeclaredVariables() {
		Set<String> result = new LinkedHashSet<>();
		writes.stream().filter(VariableWrite::declaration).forEach(write -> result.add(write.getChangedVariable()));
		return result;
	}

	@Override
	public String toString() {
		return "reads " + getReadVariables() + ", writes " + getWrittenVariables();
	}

	/**
	 * A read of a variable.
	 *
	 * @param variable
	 *            the (normalized) name of the variable.
	 * @param token
	 *            the token that names the variable.
	 */
	public record VariableRead(String variable, IToken token) {
	}
}
