package com.melnevo.index.gitbridge;

import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

public final class ZipToGitImporterUtils {

	public static final String DOT_GIT_DIR = ".git";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether {@code gitRepositoryLocation} contains an existing Git repository. */
	public static boolean isExisitingRepository(File gitRepositoryLocation) {
		// Only the presence of a .git entry is tested; it may also be a file, and its validity is
		// not checked.
		return new File(gitRepositoryLocation, DOT_GIT_DIR).exists();
	}

	/** Builds an e-mail address from the lower-cased user name with whitespace replaced and the given domain. */
	public static String buildEmail(String userName, String emailDomain, String whitespaceReplacement) {
		String localPart = userName.replaceAll("\\s", whitespaceReplacement).toLowerCase();
		return localPart + "@" + emailDomain;
	}

	/**
	 * Finds all entries of the zip file whose names match the given pattern.
	 */
	public static @NonNull Set<String> findMatchingFilesInExport(Pattern filePattern, ZipFile zipFile) {
		Set<String> matchingZipFileEntries = new HashSet<>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			// matches() requires the whole entry name, including directory prefixes, to match the
			// pattern, not just a part of it.
			if (filePattern.matcher(zipEntryName).matches()) {
				matchingZipFileEntries.add(zipEntryName);
			}
		}
		return matchingZipFileEntries;
	}

	/** Passes the content of each given XML entry to the processor; errors are logged and do not stop processing. */
	public static void feedEachXmlFileToProcessor(ZipFile zipFile, Set<String> xmlFileEntries,
			IXmlTableProcessor processor, String kindOfFileForMessage) {
		for (String entryName : xmlFileEntries) {
			try (Reader content = AbapGitImporterUtils.openXmlContent(zipFile, entryName)) {
				// Each reader is closed after its entry, also on failure, so one bad entry neither
				// leaks nor aborts the rest.
				processor.processXml(content);
			} catch (GitBridgeException | IOException e) {
				LOGGER.error("XML parsing error for " + kindOfFileForMessage + " file " + entryName + " within "
						+ zipFile.getName(), e);
			}
		}
	}

	private ZipToGitImporterUtils() {
		// Throws so that even reflective instantiation of this static utility class fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	public interface IXmlTableProcessor {
		void processXml(Reader content) throws GitBridgeException;
	}
}
