package org.solmerio.lib.commons.filesystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.jspecify.annotations.Nullable;

/** Utility methods for reading, writing and managing files and directories. */
public final class FileSystemUtils {

	/** Name of the UTF-8 encoding. */
	public static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();

	/** The charset of the operating system (which may differ from the JVM's default charset). */
	public static final Charset SYSTEM_CHARSET = Charset.forName(
			System.getProperty("native.encoding", Charset.defaultCharset().name()), Charset.defaultCharset());

	/** Path of the temporary directory of the JVM. */
	public static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir");

	/** System property that switches on the development mode. */
	private static final String DEV_MODE_PROPERTY = "com.melnevo.dev-mode";

	/** Names of files created by operating systems or tools, not by users. */
	private static final Set<String> SYSTEM_FILE_NAMES = Set.of("thumbs.db", "desktop.ini", "__macosx");

	/** Pattern for data sizes such as "1 MB", "512KiB" or "100". */
	private static final Pattern DATA_SIZE_PATTERN = Pattern.compile("(?i)\\s*(\\d+(?:\\.\\d+)?)\\s*([kmgtp]?i?b?)\\s*");

	/** Characters that are not allowed in file names on common file systems. */
	private static final Pattern INVALID_FILE_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

	private FileSystemUtils() {
		// utility class
	}

	/** Returns a stream that transparently decompresses the given stream if it holds GZIP data. */
	public static InputStream autoDecompressStream(InputStream in) throws IOException {
		InputStream buffered = in.markSupported() ? in : new BufferedInputStream(in);
		buffered.mark(2);
		int first = buffered.read();
		int second = buffered.read();
		buffered.reset();
		if (first == 0x1f && second == 0x8b) {
			return new GZIPInputStream(buffered);
		}
		return buffered;
	}

	/** Closes the given closeable, ignoring null and any exception. */
	public static void close(@Nullable Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignored, as documented
		}
	}

	/** Joins the given path segments with slashes, avoiding duplicate separators. */
	public static String concatenatePaths(String firstPath, String... paths) {
		StringBuilder result = new StringBuilder(firstPath);
		for (String path : paths) {
			if (path.isEmpty()) {
				continue;
			}
			boolean endsWithSeparator = result.length() > 0 && result.charAt(result.length() - 1) == '/';
			boolean startsWithSeparator = path.startsWith("/");
			if (endsWithSeparator && startsWithSeparator) {
				result.append(path, 1, path.length());
			} else if (endsWithSeparator || startsWithSeparator || result.length() == 0) {
				result.append(path);
			} else {
				result.append('/').append(path);
			}
		}
		return result.toString();
	}

	/** Copies all bytes from the input to the output stream and returns their number. Closes neither stream. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return input.transferTo(output);
	}

	/** Copies a file, replacing the target and creating its parent directory if needed. */
	public static void copyFile(Path source, Path target) throws IOException {
		ensureParentDirectoryExists(target);
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the given content (UTF-8) to the file at the relative path below the base directory, creating all
	 * needed directories.
	 */
	public static File createFileRelativeToBaseDirectory(String baseDirectory, String relativePath, String content)
			throws IOException {
		File file = new File(baseDirectory, relativePath);
		writeFileUTF8(file, content);
		return file;
	}

	/** Deletes the given file if it exists; throws an exception if it cannot be deleted. */
	public static void deleteFile(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/** Deletes the given file or directory with all its contents, if it exists. */
	public static void deleteRecursively(@Nullable File file) throws IOException {
		if (file != null) {
			deleteRecursively(file.toPath());
		}
	}

	/** Deletes the given file or directory with all its contents, if it exists. */
	public static void deleteRecursively(Path path) throws IOException {
		if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			for (Path toDelete : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(toDelete);
			}
		}
	}

	/** Creates the directory and all its parents if they do not exist. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		ensureDirectoryExists(directory.toPath());
	}

	/** Creates the directory and all its parents if they do not exist. */
	public static void ensureDirectoryExists(Path directory) throws IOException {
		Files.createDirectories(directory);
	}

	/** Creates the parent directory of the given file if it does not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		ensureParentDirectoryExists(file.toPath());
	}

	/** Creates the parent directory of the given file if it does not exist. */
	public static void ensureParentDirectoryExists(Path file) throws IOException {
		Path parent = file.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}

	/** Returns the extension of the file (without the dot) or null if it has none. */
	public static @Nullable String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/** Returns the extension of the last segment of the path (without the dot) or null if it has none. */
	public static @Nullable String getFileExtension(String path) {
		String name = getLastPathSegment(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return name.substring(dot + 1);
	}

	/** Returns the name of the file without its extension. */
	public static String getFilenameWithoutExtension(File file) {
		return getFilenameWithoutExtension(file.getName());
	}

	/** Returns the path without the extension of its last segment, e.g. "a/b" for "a/b.abap". */
	public static String getFilenameWithoutExtension(String path) {
		String name = getLastPathSegment(path);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return path;
		}
		return path.substring(0, path.length() - name.length() + dot);
	}

	/** Returns the time the file was last modified in milliseconds since the epoch (0 if it does not exist). */
	public static long getLastModifiedTimestamp(File file) throws IOException {
		if (!file.exists()) {
			return 0;
		}
		return Files.getLastModifiedTime(file.toPath()).toMillis();
	}

	/** Returns the last segment of a path separated by slashes or backslashes. */
	public static String getLastPathSegment(String path) {
		String[] segments = getPathSegments(path);
		if (segments.length == 0) {
			return "";
		}
		return segments[segments.length - 1];
	}

	/** Splits a path at slashes and backslashes into its non-empty segments. */
	public static String[] getPathSegments(String path) {
		return Stream.of(path.split("[/\\\\]")).filter(segment -> !segment.isEmpty()).toArray(String[]::new);
	}

	/** Creates a new temporary directory whose name starts with the given prefix. */
	public static TemporaryDirectory getTemporaryDirectory(String prefix) throws IOException {
		return new TemporaryDirectory(Files.createTempDirectory(prefix));
	}

	/** Creates a new temporary directory below the given directory, whose name starts with the given prefix. */
	public static TemporaryDirectory getTemporaryDirectoryIn(Path parentDirectory, String prefix) throws IOException {
		ensureDirectoryExists(parentDirectory);
		return new TemporaryDirectory(Files.createTempDirectory(parentDirectory, prefix));
	}

	/** Creates a new temporary directory that is deleted at the latest when the JVM shuts down. */
	public static TemporaryDirectory getTemporaryDirectoryDeletedOnShutdown(String prefix) throws IOException {
		TemporaryDirectory directory = getTemporaryDirectory(prefix);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> close(directory)));
		return directory;
	}

	/** Returns the temporary directory of the JVM. */
	public static File getTmpDir() {
		return new File(TEMP_DIR_PATH);
	}

	/** Returns the home directory of the current user. */
	public static File getUserHomeDir() {
		return new File(System.getProperty("user.home"));
	}

	/** Returns whether the program runs in development mode or within a JUnit test. */
	public static boolean isDevModeOrJunitTest() {
		if (Boolean.getBoolean(DEV_MODE_PROPERTY)) {
			return true;
		}
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getClassName().startsWith("org.junit.")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether a file can be written at the given path, i.e. the file is writable or does not exist and its
	 * nearest existing parent directory is writable.
	 */
	public static boolean isPathWriteable(Path path) {
		Path current = path.toAbsolutePath();
		while (current != null && !Files.exists(current)) {
			current = current.getParent();
		}
		return current != null && Files.isWritable(current);
	}

	/** Returns whether the path is absolute on this platform, or starts with a slash or drive letter on any. */
	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\")
				|| path.matches("(?s)[A-Za-z]:[/\\\\].*");
	}

	/** Returns whether the given file is an existing, readable regular file. */
	public static boolean isReadableFile(File file) {
		return file.isFile() && file.canRead();
	}

	/** Returns whether the given file is an existing, readable regular file. */
	public static boolean isReadableFile(Path file) {
		return Files.isRegularFile(file) && Files.isReadable(file);
	}

	/** Returns whether the name is one of a hidden or system file (e.g. ".DS_Store", "Thumbs.db"). */
	public static boolean isSystemFileName(String name) {
		return name.startsWith(".") || SYSTEM_FILE_NAMES.contains(name.toLowerCase(Locale.ROOT));
	}

	/** Returns whether the given string is a syntactically valid path on this platform. */
	public static boolean isValidPath(String path) {
		try {
			Paths.get(path);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/** Lists all files (not directories) below the given directory. */
	public static List<File> listFilesRecursively(File directory) {
		return listFilesRecursively(directory, File::isFile);
	}

	/** Lists all files and directories below the given directory (excluding it) that the filter accepts. */
	public static List<File> listFilesRecursively(File directory, @Nullable FileFilter filter) {
		List<File> result = new ArrayList<>();
		collectFilesRecursively(directory, filter, result);
		return result;
	}

	private static void collectFilesRecursively(File directory, @Nullable FileFilter filter, List<File> result) {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (filter == null || filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				collectFilesRecursively(child, filter, result);
			}
		}
	}

	/** Replaces all backslashes with slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Returns the path as string with slashes as separators. */
	public static String normalizeSeparators(Path path) {
		return normalizeSeparators(path.toString());
	}

	/** Replaces backslashes with slashes, regardless of the platform this runs on. */
	public static String normalizeSeparatorsPlatformIndependently(String path) {
		return normalizeSeparators(path);
	}

	/**
	 * Parses a data size such as "1 MB", "512 KiB" or "100" (bytes) into bytes. Decimal units (KB, MB, ...) use
	 * powers of 1000, binary units (KiB, MiB, ...) powers of 1024.
	 *
	 * @throws NumberFormatException
	 *             if the size cannot be parsed.
	 */
	public static long parseDataSize(String dataSize) {
		Matcher matcher = DATA_SIZE_PATTERN.matcher(dataSize);
		if (!matcher.matches()) {
			throw new NumberFormatException("Invalid data size: " + dataSize);
		}
		String unit = matcher.group(2).toLowerCase(Locale.ROOT);
		if (!unit.isEmpty() && !unit.endsWith("b") || unit.equals("ib")) {
			throw new NumberFormatException("Invalid data size unit: " + dataSize);
		}
		int exponent = unit.isEmpty() ? 0 : "bkmgtp".indexOf(unit.charAt(0));
		double base = unit.contains("i") ? 1024 : 1000;
		return (long) (Double.parseDouble(matcher.group(1)) * Math.pow(base, exponent));
	}

	/** Reads the file with the default charset. */
	public static String readFile(File file) throws IOException {
		return readFile(file.toPath(), Charset.defaultCharset());
	}

	/** Reads the file with the given charset. */
	public static String readFile(File file, Charset charset) throws IOException {
		return readFile(file.toPath(), charset);
	}

	/** Reads the file with the given charset. */
	public static String readFile(Path file, Charset charset) throws IOException {
		return new String(Files.readAllBytes(file), charset);
	}

	/** Reads the content of the file as bytes. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Reads the file as UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return readFile(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Reads the file as UTF-8. */
	public static String readFileUTF8(Path file) throws IOException {
		return readFile(file, StandardCharsets.UTF_8);
	}

	/** Reads the lines of a UTF-8 file. */
	public static List<String> readLinesUTF8(File file) throws IOException {
		return readLinesUTF8(file.toPath());
	}

	/** Reads the lines of a UTF-8 file into a list that callers may change. */
	public static List<String> readLinesUTF8(Path file) throws IOException {
		return new ArrayList<>(readFileUTF8(file).lines().toList());
	}

	/** Reads a properties file (ISO-8859-1 with escapes, as in {@link Properties#load(InputStream)}). */
	public static Properties readProperties(File file) throws IOException {
		return readProperties(file.toPath());
	}

	/** Reads a properties file (ISO-8859-1 with escapes, as in {@link Properties#load(InputStream)}). */
	public static Properties readProperties(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/** Reads the remaining content of the stream with the given charset. Does not close the stream. */
	public static String readStream(InputStream stream, Charset charset) throws IOException {
		return new String(readStreamBinary(stream), charset);
	}

	/** Reads the remaining content of the stream as UTF-8. Does not close the stream. */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		return readStream(stream, StandardCharsets.UTF_8);
	}

	/** Reads the remaining content of the stream. Does not close the stream. */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.transferTo(out);
		return out.toByteArray();
	}

	/** Deletes the directory if it is empty, then continues with its parents while they become empty. */
	public static void recursivelyRemoveDirectoryIfEmpty(File directory) throws IOException {
		File current = directory;
		while (current != null && current.isDirectory()) {
			String[] children = current.list();
			if (children == null || children.length > 0) {
				return;
			}
			Files.delete(current.toPath());
			current = current.getParentFile();
		}
	}

	/** Moves the file to the given destination, replacing an existing file there. */
	public static void renameFileTo(File source, File destination) throws IOException {
		ensureParentDirectoryExists(destination);
		Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Fills the whole buffer from the stream; throws an {@link EOFException} if the stream ends before. */
	public static void safeRead(InputStream in, byte[] buffer) throws IOException {
		int read = in.readNBytes(buffer, 0, buffer.length);
		if (read != buffer.length) {
			throw new EOFException("Expected " + buffer.length + " bytes but stream ended after " + read);
		}
	}

	/** Replaces every character except ASCII letters, digits, '.', '-' and '_' with an underscore. */
	public static String toSafeFilename(String name) {
		return name.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	/** Replaces characters that are invalid in file names on common file systems with an underscore. */
	public static String toValidFileName(String name) {
		return INVALID_FILE_NAME_CHARS.matcher(name).replaceAll("_");
	}

	/**
	 * Extracts all entries of the ZIP whose names start with the given prefix into the target directory, with the
	 * prefix stripped.
	 *
	 * @return the extracted paths (with slashes) relative to the target directory.
	 */
	public static List<String> unzip(ZipFile zip, File targetDirectory, String entryPrefix) throws IOException {
		List<String> extracted = new ArrayList<>();
		Path target = targetDirectory.toPath().toAbsolutePath().normalize();
		for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
			String name = normalizeSeparators(entry.getName());
			if (entry.isDirectory() || !name.startsWith(entryPrefix)) {
				continue;
			}
			String relativePath = name.substring(entryPrefix.length());
			while (relativePath.startsWith("/")) {
				relativePath = relativePath.substring(1);
			}
			Path file = target.resolve(relativePath).normalize();
			if (relativePath.isEmpty() || !file.startsWith(target)) {
				throw new IOException("Invalid ZIP entry path: " + entry.getName());
			}
			ensureParentDirectoryExists(file);
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			}
			extracted.add(relativePath);
		}
		return extracted;
	}

	/** Writes the content with the default charset, creating parent directories. */
	public static void writeFile(File file, String content) throws IOException {
		writeFile(file.toPath(), content, Charset.defaultCharset());
	}

	/** Writes the content with the given charset, creating parent directories. */
	public static void writeFile(File file, String content, Charset charset) throws IOException {
		writeFile(file.toPath(), content, charset);
	}

	/** Writes the content with the given charset, creating parent directories. */
	public static void writeFile(Path file, String content, Charset charset) throws IOException {
		writeFileBinary(file, content.getBytes(charset));
	}

	/** Writes the bytes to the file, creating parent directories. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		writeFileBinary(file.toPath(), content);
	}

	/** Writes the bytes to the file, creating parent directories. */
	public static void writeFileBinary(Path file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file, content);
	}

	/** Writes the content as UTF-8, creating parent directories. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFile(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/** Writes the content as UTF-8, creating parent directories. */
	public static void writeFileUTF8(Path file, String content) throws IOException {
		writeFile(file, content, StandardCharsets.UTF_8);
	}

	/** Writes the lines (each terminated by a line break) with the default charset. */
	public static void writeLines(File file, List<String> lines) throws IOException {
		writeLines(file.toPath(), lines, Charset.defaultCharset());
	}

	/** Writes the lines (each terminated by a line break) with the given charset. */
	public static void writeLines(File file, List<String> lines, Charset charset) throws IOException {
		writeLines(file.toPath(), lines, charset);
	}

	/** Writes the lines (each terminated by a line break) with the default charset. */
	public static void writeLines(Path file, List<String> lines) throws IOException {
		writeLines(file, lines, Charset.defaultCharset());
	}

	/** Writes the lines (each terminated by a line break) with the given charset. */
	public static void writeLines(Path file, List<String> lines, Charset charset) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file, lines, charset);
	}
}
