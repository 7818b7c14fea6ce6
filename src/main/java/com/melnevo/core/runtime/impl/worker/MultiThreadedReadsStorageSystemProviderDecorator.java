package com.melnevo.core.runtime.impl.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.base.StoreDecoratingStorageSystemProvider;

/**
 * Decorates storage system providers so that large multi-key reads ({@link IStore#get(List)}) are split into
 * batches that are read in parallel by a shared pool of daemon threads. Used for the storage access of services,
 * where single requests read many keys at once. All other operations are passed through unchanged.
 */
public class MultiThreadedReadsStorageSystemProviderDecorator implements IStorageSystemProviderDecorator {

	/** Reads with fewer keys than this are done by the calling thread. */
	private static final int MIN_KEYS_PER_BATCH = 256;

	/** The number of threads reading batches (shared by all decorated providers). */
	private static final int THREAD_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors());

	/** The threads reading batches; daemon threads, so they do not prevent the JVM from exiting. */
	private static final ExecutorService READ_EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT,
			new ReadThreadFactory());

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider) {
		return new StoreDecoratingStorageSystemProvider(storageSystemProvider) {
			@Override
			protected IStore decorateStore(String storageSystemName, String storeName, IStore store) {
				return new MultiThreadedReadsStore(store);
			}
		};
	}

	/** Store that reads large key lists in parallel batches. */
	private static final class MultiThreadedReadsStore extends DelegatingStore {

		private MultiThreadedReadsStore(IStore store) {
			super(store);
		}

		@Override
		public List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
			if (keys.size() < 2 * MIN_KEYS_PER_BATCH || Thread.currentThread() instanceof ReadThread) {
				return store.get(keys);
			}
			int batchSize = Math.max(MIN_KEYS_PER_BATCH, (keys.size() + THREAD_COUNT - 1) / THREAD_COUNT);
			List<Future<List<byte @Nullable []>>> batches = new ArrayList<>();
			for (int start = 0; start < keys.size(); start += batchSize) {
				List<byte[]> batch = keys.subList(start, Math.min(keys.size(), start + batchSize));
				batches.add(READ_EXECUTOR.submit(() -> store.get(batch)));
			}
			List<byte @Nullable []> values = new ArrayList<>(keys.size());
			try {
				for (Future<List<byte @Nullable []>> batch : batches) {
					values.addAll(batch.get());
				}
			} catch (InterruptedException e) {
				batches.forEach(batch -> batch.cancel(true));
				Thread.currentThread().interrupt();
				throw new StorageException("Interrupted while reading " + keys.size() + " keys", e);
			} catch (ExecutionException e) {
				batches.forEach(batch -> batch.cancel(true));
				if (e.getCause() instanceof StorageException storageException) {
					throw storageException;
				}
				throw new StorageException("Reading " + keys.size() + " keys failed: " + e.getCause(), e.getCause());
			}
			return values;
		}
	}

	/** The threads of {@link #READ_EXECUTOR}; reads started by them are not split again. */
	private static final class ReadThread extends Thread {

		private ReadThread(Runnable runnable, String name) {
			super(runnable, name);
			setDaemon(true);
		}
	}

	/** Creates the {@link ReadThread}s. */
	private static final class ReadThreadFactory implements ThreadFactory {

		private final AtomicInteger counter = new AtomicInteger();

		@Override
		public Thread newThread(Runnable runnable) {
			return new ReadThread(runnable, "multi-threaded-store-read-" + counter.incrementAndGet());
		}
	}
}
