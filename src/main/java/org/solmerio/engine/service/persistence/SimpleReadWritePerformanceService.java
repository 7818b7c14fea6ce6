package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import org.solmerio.engine.service.persistence.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import com.melnevo.service.base.ApiBase;

/**
 * Provides statistics regarding read/write performance of the storage system.
 */
@Path("api/io-performance")
public class SimpleReadWritePerformanceService extends ApiBase {

	/** Number of keys to read or write */
	private static final int NUM_KEYS = 500000;

	/** Number of value bytes to store per key */
	private static final int VALUE_SIZE = 1000;

	/** Random instance for generating random values */
	private static final Random RANDOM = new Random();

	/** Name of the store used for performance test */
	private static final String TEST_STORAGE = "rw-performance-test";

	/** Measures simple read/write performance of the global storage system */
	@GET
	@Operation(summary = "Get simple read/write performance statistics", description = "Returns a textual summary of read/write performance statistics.", tags = {
            "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	public String getReadWriteStatistics() throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter responseWriter = new PrintWriter(stringWriter);

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// The test store lives in the global partition and is removed at the end, so repeated
		// calls start from the same name.
		ConvenientStore store = new ConvenientStore(globalStorageSystem.openStore(TEST_STORAGE));
		try {
			// Test write speed
			long writeTime = measureWriteSpeed(store);
			// Dividing by 1000.0 keeps fractional seconds, so short runs don't round down to zero.
			double writeTimeSeconds = writeTime / 1000.0;

			// Measure the size of the data written and read in the timed phases
			StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
			// An empty prefix scans the whole store, which at this point holds only the keys from the
			// write phase.
			store.scan(new byte[0], callback);
			long totalDataSize = callback.getKeySize() + callback.getValueSize();
			// Integer division truncates to whole MiB.
			long totalDataSizeMB = totalDataSize / (1024 * 1024);

			// Test read speed
			for (int i = 0; i < NUM_KEYS; i++) {
				// These keys start with "key500000", which gives them at least seven digits after
				// "key". The write phase uses at most six, so the store holds about twice NUM_KEYS
				// entries before the read test.
				store.putWithString("key" + NUM_KEYS + i, createRandomValue());
			}
			long readTime = measureReadSpeed(store);
			double readTimeSeconds = readTime / 1000.0;

			// Output the performance results
			responseWriter.println("Writing/reading " + totalDataSizeMB + " MBs of random data...");
			// The speed uses the size of the NUM_KEYS values that were written and read during the
			// timed phases.
			responseWriter.println("write speed: " + (int) (totalDataSizeMB / writeTimeSeconds) + " MB/s");
			responseWriter.println("read speed: " + (int) (totalDataSizeMB / readTimeSeconds) + " MB/s");
		} finally {
			globalStorageSystem.removeStore(TEST_STORAGE);
		}

		return stringWriter.toString();
	}

	/** Measure the read speed of the store */
	private static long measureReadSpeed(ConvenientStore store) throws StorageException {
		// Wall-clock milliseconds; only keys "key0" to "key499999" are read, i.e. those from the
		// write phase.
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < NUM_KEYS; i++) {
			store.getWithString("key" + i);
		}
		long endTime = System.currentTimeMillis();
		return endTime - startTime;
	}

	/** Measure the write speed of the store */
	private static long measureWriteSpeed(ConvenientStore store) throws StorageException {
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < NUM_KEYS; i++) {
			// Each value is fresh random bytes, so the stored data can't be compressed.
			store.putWithString("key" + i, createRandomValue());
		}
		long endTime = System.currentTimeMillis();
		return endTime - startTime;
	}

	/** Create a random value */
	private static byte[] createRandomValue() {
		byte[] value = new byte[VALUE_SIZE];
		RANDOM.nextBytes(value);
		return value;
	}
}
