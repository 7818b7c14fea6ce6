package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.io.SizeLimitedInputStream;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Static utilities for importing ABAP export ZIPs into Git. */
public final class AbapGitImporterUtils {

	/** Prefix of ABAP source file entries */
	public static final String ABAP_SOURCES_PREFIX = "sources/";

	/** Name of file containing information about deleted elements */
	public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

	/** Name of file containing information about moved elements */
	public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

	/** Name of file containing information about changed packages */
	public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

	/** Name of file containing meta data about the SAP system */
	public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

	/** Name of the export log file. */
	public static final String EXPORT_LOG_FILE = "export_log.txt";

	/**
	 * The maximum allowed uncompressed size, in bytes, of an entry of an ABAP
	 * export ZIP.
	 */
	private static final long MAX_UPLOADED_EXPORT_ENTRY_SIZE = ByteUnit.MEBIBYTES.toBytes(100);

	/** Format of the date/time stamp in the export log file. */
	private static final String EXPORT_LOG_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/** Formatter of the date/time stamp in the export log file. */
	private static final DateTimeFormatter EXPORT_LOG_DATE_TIME_FORMATTER = DateTimeFormatter
			.ofPattern(EXPORT_LOG_DATE_TIME_FORMAT);

	/** Default maximal time gap between commits, in seconds. */
	public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 180;

	/** Pattern for detecting the date from an ABAP export zip */
	private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{6})(\\d{3})?.*\\.zip");

	/** Pattern for detecting the SAP System ID from an ABAP export zip */
	private static final Pattern ZIP_SYSID_PATTERN = Pattern.compile(".*_([A-Z][A-Z0-9]{2})_.*\\.zip");

	/** Format of the date/time stamp extracted from the zip file name: {@value} */
	public static final String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmssSSS";

	/** Formatter of the date/time stamp extracted from the zip file name */
	public static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(ZIP_TIMESTAMP_FORMAT);

	/** Returns the date of an export zip. Milliseconds are set to 0 if unknown */
	static Instant getZipFileDate(File zipFile) {
		// A name matches only with an 8-digit date, a dash and a 6-digit time, optionally followed
		// by 3 digits of milliseconds.
		Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return null;
		}

		// Missing milliseconds are padded so the value always fits the format, e.g.
		// "20240101-120000" becomes "20240101-120000000".
		String timestamp = matcher.group(1) + Objects.requireNonNullElse(matcher.group(2), "000");

		try {
			// The file name carries no zone, so the server's default zone is used; an invalid date
			// such as month 13 yields null.
			return ZonedDateTime.of(LocalDateTime.parse(timestamp, ZIP_TIMESTAMP_FORMATTER), ZoneId.systemDefault()).toInstant();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** Returns the SAP systemId object for a given zip */
	static Optional<String> getZipFileSystemId(File zipFile) {
		// The system ID is three characters, an upper-case letter then letters or digits, between
		// underscores, e.g. "_DEV_".
		Matcher matcher = ZIP_SYSID_PATTERN.matcher(zipFile.getName());
		if (!matcher.matches()) {
			return Optional.empty();
		}

		return Optional.of(matcher.group(1));
	}

	/** Returns all export ZIPs from the given {@code directory} sorted by timestamp */
	public static List<CanonicalFile> getSortedExportZips(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new IOException(directory.getAbsolutePath() + " is not a directory.");
		}

		// Only zips with a parseable timestamp are kept, so the sort below never compares a null
		// date.
		File[] zipFiles = directory.listFiles(
				file -> file.getName().toLowerCase().endsWith(".zip") && getZipFileDate(file) != null);
		if (zipFiles == null) {
			throw new IOException("Unable to read from collection location " + directory.getAbsolutePath());
		}

		// getZipFileDate is recomputed on each comparison; equal timestamps keep no particular
		// defined order.
		Arrays.sort(zipFiles, Comparator.comparing(AbapGitImporterUtils::getZipFileDate));

		return CollectionUtils.mapWithException(Arrays.asList(zipFiles), CanonicalFile::new);
	}

	/** Reads the content of the given zip file entry with the given encoding */
	public static String readContent(ZipFile zipFile, String entryName, Charset encoding) throws GitBridgeException {
		try {
			// Here we assume the XML file fits into memory. For large XML files we might
			// want to use the SAX api instead
			return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), encoding);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(), e);
		}
	}

	/** Reads the plain text content of the given zip file entry */
	public static String readTextContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		return readContent(zipFile, entryName, AbapUtils.ABAP_ENCODING);
	}

	/** Open the content of the given zip file entry as XML reader */
	public static Reader openXmlContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		return openXmlContent(zipFile, entryName, Long.MAX_VALUE);
	}

	/**
	 * Open the content of the given zip file entry as XML reader.
	 *
	 * <p>
	 * The entry is opened eagerly: a missing entry, a declared size exceeding
	 * {@code maxSizeInBytes}, or an error while opening its content results in a
	 * descriptive {@link GitBridgeException}. Actual reads from the returned
	 * {@link Reader} are additionally limited to {@code maxSizeInBytes} bytes.
	 */
	public static Reader openXmlContent(ZipFile zipFile, String entryName, long maxSizeInBytes)
			throws GitBridgeException {
		ZipArchiveEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new GitBridgeException("Entry " + entryName + " does not exist in " + zipFile.getName());
		}

		String entryDescription = "Entry " + entryName + " of zip file " + zipFile.getName();
		// The declared size is checked first; because it can be wrong or unknown, the stream below
		// also enforces the limit while reading.
		if (entry.getSize() > maxSizeInBytes) {
			throw new GitBridgeException(entryDescription + " declares a size of " + entry.getSize()
			+ " bytes, which exceeds the allowed maximum of " + maxSizeInBytes + " bytes.");
		}

		try {
			// Throws once more than maxSizeInBytes bytes are read, which guards against entries
			// whose header understates their size.
			InputStream content = new SizeLimitedInputStream(zipFile.getInputStream(entry),
					maxSizeInBytes, entryDescription);
			// XML entries are decoded as UTF-8, whereas plain text entries use the ABAP encoding.
			return new InputStreamReader(content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read " + entryDescription, e);
		}
	}

	/** Build a ParsedAbapElementPath. */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			throw new GitBridgeException(
					"Can not parse work tree path " + path + " - Work tree may be inconsistent.", e);
		}
	}

	/**
	 * Builds a zone offset from the given offset in seconds, defaulting to the
	 * current system offset if it is empty or invalid.
	 */
	public static ZoneOffset buildTimeZone(String syTzone) {
		if (StringUtils.isEmpty(syTzone)) {
			// Empty input falls back to the server's current offset, which can change with
			// daylight saving time.
			return ZonedDateTime.now().getOffset();
		}
		try {
			// The value is an offset in seconds, e.g. "3600" gives +01:00; values beyond plus or
			// minus 18 hours fall back to the server offset.
			int sapOffset = Integer.parseInt(syTzone);
			return ZoneOffset.ofTotalSeconds(sapOffset);
		} catch (NumberFormatException | DateTimeException e) {
			return ZonedDateTime.now().getOffset();
		}
	}

	/**
	 * Archives the given {@code file} in the given {@code archiveDirectory}. Does
	 * nothing if {@code archiveDirectory} is {@code null}.
	 */
	public static void archiveAbapZip(File file, File archiveDirectory) throws GitBridgeException {
		if (archiveDirectory == null) {
			// if the archive directory is not set we do not archive
			return;
		}

		File destinationPath = new File(archiveDirectory, file.getName());

		try {
			FileSystemUtils.ensureDirectoryExists(archiveDirectory);
			// The zip is moved, not copied, so it disappears from the collection directory.
			FileSystemUtils.renameFileTo(file, destinationPath);
		} catch (IOException e) {
			throw new GitBridgeException("Can't archive " + file + " to " + archiveDirectory + ". ", e);
		}
	}

	/** Returns the server time stamp. */
	public static OffsetDateTime buildExportLogDate(String logTime, ZoneOffset zoneOffset) {
		// Throws DateTimeParseException if the text does not match "MM/dd/yyyy HH:mm:ss".
		return OffsetDateTime.of(LocalDateTime.parse(logTime, EXPORT_LOG_DATE_TIME_FORMATTER), zoneOffset);
	}

	/**
	 * Checks that the content of the given uploaded {@code file} is a readable ZIP
	 * file, contains an export log entry and that no content file declares an
	 * uncompressed size that exceeds the maximum allowed size of an ABAP export
	 * entry.
	 *
	 * @return an error description for display to the user, or {@code null} if the
	 *         file is valid.
	 */
	public static @Nullable String validateAbapExportZip(File file) {
		// Entry names are decoded with the ABAP zip encoding so the export log name can be found.
		try (ZipFile zipFile = new ZipFile(file, AbapUtils.ABAP_ZIP_ENCODING)) {
			if (zipFile.getEntry(EXPORT_LOG_FILE) == null) {
				return "The ZIP file does not contain the required entry '" + EXPORT_LOG_FILE + "'.";
			}

			return findOversizedEntry(zipFile);
		} catch (IOException e) {
			return "The content is not a readable ZIP file: " + e.getMessage();
		}
	}

	/**
	 * Finds an entry of the given {@code zipFile} whose declared uncompressed size
	 * exceeds {@link #MAX_UPLOADED_EXPORT_ENTRY_SIZE}.
	 *
	 * @return an error description for display to the user, or {@code null} if no
	 *         such entry is found.
	 */
	private static @Nullable String findOversizedEntry(ZipFile zipFile) {
		Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
		while (entries.hasMoreElements()) {
			ZipArchiveEntry entry = entries.nextElement();
			// Only the first oversized entry is reported; an unknown size of -1 passes this check.
			if (entry.getSize() > MAX_UPLOADED_EXPORT_ENTRY_SIZE) {
				return "The entry '" + entry.getName() + "' declares an uncompressed size of " + entry.getSize()
				+ " bytes, which exceeds the maximum of " + MAX_UPLOADED_EXPORT_ENTRY_SIZE
				+ " bytes that an entry of an ABAP export may have.";
			}
		}
		return null;
	}

	/**
	 * Checks whether the given {@code zipFile} contains source code (i.e. has an
	 * entry prefixed with {@link #ABAP_SOURCES_PREFIX}).
	 */
	public static boolean isZipFileContainingAbapSources(ZipFile zipFile) {
		Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
		while (entries.hasMoreElements()) {
			if (entries.nextElement().getName().startsWith(ABAP_SOURCES_PREFIX)) {
				return true;
			}
		}

		return false;
	}

	/** Private constructor for utility class */
	private AbapGitImporterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
