package com.melnevo.core.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches a file and passes its content to a callback: once when the watcher is built and again whenever the file is
 * created or changed. The watching runs in a daemon thread until the watcher is closed.
 */
public final class FileWatcher implements Closeable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Path file;

	private final Consumer<String> onChange;

	private final WatchService watchService;

	private final Thread thread;

	/** The content last passed to the callback, to skip duplicate events. */
	private volatile String lastContent;

	private FileWatcher(Path file, Consumer<String> onChange) throws IOException {
		this.file = file.toAbsolutePath();
		this.onChange = onChange;
		this.watchService = this.file.getFileSystem().newWatchService();
		try {
			Path directory = Objects.requireNonNull(this.file.getParent(), "The watched file needs a directory");
			directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException | RuntimeException e) {
			try {
				watchService.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
		notifyIfChanged();
		thread = new Thread(this::watch, "File watcher for " + this.file.getFileName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Returns a builder of a watcher of the given file. */
	public static Builder builder(Path file) {
		return new Builder(file);
	}

	/** Waits for changes of the file until the watcher is closed. */
	private void watch() {
		try {
			while (true) {
				WatchKey key = watchService.take();
				boolean affected = false;
				for (WatchEvent<?> event : key.pollEvents()) {
					if (event.context() instanceof Path changed && changed.equals(file.getFileName())) {
						affected = true;
					}
				}
				if (affected) {
					notifyIfChanged();
				}
				if (!key.reset()) {
					LOGGER.warn("The directory of {} cannot be watched anymore", file);
					return;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ClosedWatchServiceException e) {
			// closed
		}
	}

	/** Reads the file and passes its content to the callback if it changed. */
	private synchronized void notifyIfChanged() {
		if (!Files.isRegularFile(file)) {
			return;
		}
		try {
			String content = Files.readString(file, StandardCharsets.UTF_8);
			if (content.equals(lastContent)) {
				return;
			}
			lastContent = content;
			onChange.accept(content);
		} catch (IOException e) {
			LOGGER.error("Cannot read the watched file {}: {}", file, e.getMessage(), e);
		} catch (RuntimeException e) {
			LOGGER.error("Processing the content of {} failed: {}", file, e.getMessage(), e);
		}
	}

	/** Stops watching. */
	@Override
	public void close() {
		try {
			watchService.close();
		} catch (IOException e) {
			LOGGER.warn("Closing the watcher of {} failed", file, e);
		}
		thread.interrupt();
	}

	/** Builder of {@link FileWatcher}s. */
	public static final class Builder {

		private final Path file;

		private Consumer<String> onChange = content -> {
			// nothing
		};

		private Builder(Path file) {
			this.file = file;
		}

		/** Sets the callback that receives the content of the file. */
		public Builder onChange(Consumer<String> callback) {
			onChange = callback;
			return this;
		}

		/**
		 * Starts watching; the callback receives the current content right away.
		 *
		 * @throws IllegalStateException
		 *             if the directory of the file cannot be watched.
		 */
		public FileWatcher build() {
			try {
				return new FileWatcher(file, onChange);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot watch " + file + ": " + e.getMessage(), e);
			}
		}
	}
}
