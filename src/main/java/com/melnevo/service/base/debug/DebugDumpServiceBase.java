package com.melnevo.service.base.debug;

import com.melnevo.service.base.ApiBase;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/** Base class for debug services that answer with a plain text dump of some internal state. */
public abstract class DebugDumpServiceBase extends ApiBase {

	/** Returns the dump written by {@link #generateDump(PrintWriter)}. */
	protected String getDebugDumpResults() throws StorageException {
		return printToString(this::generateDump);
	}

	/** Writes the dump of this service to the given writer. */
	protected abstract void generateDump(PrintWriter writer) throws StorageException;

	/** Returns the text that the given printer writes. */
	public static String printToString(ConsumerWithException<PrintWriter, StorageException> printer)
			throws StorageException {
		StringWriter result = new StringWriter();
		try (PrintWriter writer = new PrintWriter(result)) {
			printer.accept(writer);
		}
		return result.toString();
	}
}
