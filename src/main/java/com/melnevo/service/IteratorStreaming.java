package com.melnevo.service;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Builds JAX-RS streaming bodies that write iterator elements one by one, so a whole result never
 * has to sit in memory.
 */
public class IteratorStreaming {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Create a stream of JSON formatted data from a storage iterator */
	public static <T> @NonNull StreamingOutput createJsonStreamFromStorageIterator(
			IIteratorWithException<T, StorageException> resultsIterator) {
		return output -> {
			try {
				output.write("[\n".getBytes(StandardCharsets.UTF_8));
				while (resultsIterator.hasNext()) {
					T element = resultsIterator.next();
					JsonUtils.getJsonMapper().writer().writeValue(output, element);
					// The separator is written only when another element follows, so the last
					// element has no trailing comma; two elements give "[\n a,\n b\n]\n".
					if (resultsIterator.hasNext()) {
						// Craft a JSON array here with , separating the elements such that
						// the result can be parsed as a JSON list.
						output.write(",".getBytes(StandardCharsets.UTF_8));
					}
					output.write("\n".getBytes(StandardCharsets.UTF_8));
				}
				output.write("]\n".getBytes(StandardCharsets.UTF_8));
			} catch (StorageException e) {
				// The failure is rethrown so the response is aborted rather than completed as a
				// truncated array.
				LOGGER.error("Streaming to JSON failed.", e);
				throw new IOException("Streaming to JSON failed.", e);
			}
		};
	}

	/**
	 * Create a stream of CSV formatted data from an iterator. You can provide the header row and MUST provide a row
	 * mapper function to map the elements of the iterator to a row.
	 */
	public static <T, E extends Exception> StreamingOutput createCsvStreamFromIterator(@Nullable String[] headers,
			Function<T, String[]> toRowFunction, IIteratorWithException<T, E> resultsIterator) {
		return output -> {
			// The EXCEL_NORTH_EUROPE preference uses a semicolon as delimiter rather than a comma.
			CsvPreference csvPreference = new CsvPreference.Builder(CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE).build();
			try (CsvListWriter csvListWriter = new CsvListWriter(
					new OutputStreamWriter(output, StandardCharsets.UTF_8), csvPreference)) {
				// A null header array means no header row; every following row is one iterator
				// element.
				if (headers != null) {
					csvListWriter.writeHeader(headers);
				}
				while (resultsIterator.hasNext()) {
					String[] row = toRowFunction.apply(resultsIterator.next());
					csvListWriter.write(row);
				}
			} catch (Exception e) {
				// This catches any exception, including failures of the row mapper, and rethrows it
				// so the response is aborted rather than completed as a successful file.
				LOGGER.error("Streaming to CSV failed.", e);
				throw new IOException("Streaming to CSV failed.", e);
			}
		};
	}
}
