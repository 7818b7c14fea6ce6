/*
 * Drives content updates for an ABAP connector and blanks out unwanted text in modification files.
 * The connection comes from the embedded AbapRepositoryConnector, whose step parameters are filled
 * in on this updater. For .abap files under a _MODIFICATIONS path segment,
 * determineAdditionalDeletions returns offset ranges covering everything outside accepted
 * modification blocks. A block is accepted when its header line matches the open pattern and, if a
 * system-ID regex is configured, the first three characters of its modification ID match that
 * regex. The regex is compiled on first use and cached in a field.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Kicks off pulling from the Git repository used by an ABAP source
 * connector.
 */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * Add-on system IDs that are allowed in the modifications files (and everything else
	 * is filtered). If not set, everything is accepted.
	 */
	static final String MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME = "abap-modifications-system-id";
	/**
	 * Optional; the empty default means no filtering, and every well-formed header is accepted.
	 */
	@StepParameter(value = MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME, optional = true)
	protected String modificationsSystemIdsRegex = "";

	/** Modifications system IDs regexp pattern that is lazy compiled from {@link #modificationsSystemIdsRegex} */
	private Pattern modificationsSystemIdsPattern = null;

	/**
	 * The whole line must match: "*{", a keyword, a ten-character uppercase alphanumeric ID
	 * captured as modId, a number, and optional trailing whitespace.
	 */
	private static final Pattern OPEN_MODIFICATION_BLOCK_PATTERN =
			Pattern.compile("\\*\\{\\s+(INSERT|REPLACE|DELETE)\\s+(?<modId>[A-Z0-9]{10})\\s+\\d+\\s*");
	private static final String MODIFICATION_ID_GROUP_NAME = "modId";

	private static final Pattern CLOSE_MODIFICATION_BLOCK_PATTERN =
			Pattern.compile("\\*}\\s+(INSERT|REPLACE|DELETE)\\s*");

	/**
	 * Its parameters are populated as part of this step, so createRepositoryConnection sees the
	 * configured SAP connection and git settings.
	 */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// This updater is passed as the cancelable, so cancelling the update also reaches the git
		// connection.
		return connector.createConnection(
				getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	/**
	 * Intentionally empty, so a failed connection leaves no stored down status from this class.
	 */
	protected void storeConnectorDownStatus(String error) throws StorageException {
		// Nothing to do here
	}

	@Override
	protected List<Deletion> determineAdditionalDeletions(
			UniformPath uniformPath, ELanguage language, String textContent
	) {
		return determineDeletionsInModificationsFile(uniformPath, textContent);
	}

	private @NonNull List<Deletion> determineDeletionsInModificationsFile(
			UniformPath uniformPath, String textContent
	) {
		// Files outside a _MODIFICATIONS segment, or not ending in .abap, get no extra deletions.
		if (!uniformPath.getPathSegments().contains("_MODIFICATIONS")) {
			return Collections.emptyList();
		}
		if (!uniformPath.getLastSegment().endsWith(".abap")) {
			return Collections.emptyList();
		}

		// Offsets assume one separator character after every line (+1). Example: for "a\n*{ INSERT
		// ABCDEFGHIJ 1\nx\n*} INSERT\nb" (length 38), the header gives Deletion(0,2), the footer
		// sets the end to 37, and the tail gives Deletion(37,38), so the header through the footer
		// line is kept.
		List<Deletion> deletions = new ArrayList<>();
		int previousModificationEnd = 0;
		int currentOffset = 0;
		boolean inAcceptedModification = false;
		for (String line : StringUtils.splitLines(textContent)) {
			// Each accepted header deletes from the end of the previous accepted block up to the
			// start of this header line, so the header itself stays.
			if (isAcceptedModificationHeader(line)) {
				inAcceptedModification = true;
				deletions.add(new Deletion(previousModificationEnd, currentOffset, true));
			} else if (inAcceptedModification && isModificationFooter(line)) {
				previousModificationEnd = currentOffset + line.length() + 1;
				inAcceptedModification = false;
			}
			currentOffset += line.length() + 1;
		}
		// With no accepted block at all, the whole file content is deleted.
		if (deletions.isEmpty()) {
			return List.of(
					new Deletion(0, textContent.length(), true)
			);
		}
		// Adds the text after the last closing footer only when some remains; when the file ends
		// right after a footer, nothing is added.
		if (previousModificationEnd < textContent.length()) {
			deletions.add(
					new Deletion(previousModificationEnd, textContent.length(), true)
			);
		}
		return deletions;
	}

	/**
	 * Lazy loads (i.e. on first referral) the pattern compiled from
	 * {@link #modificationsSystemIdsRegex}.
	 *
	 * @return null if none is given
	 */
	private Pattern lazyLoadModificationsSystemIdPattern() {
		// Only a compiled pattern is cached; an empty regex is re-checked on every call and keeps
		// returning null.
		if (modificationsSystemIdsPattern != null) {
			return modificationsSystemIdsPattern;
		}

		if (StringUtils.isEmpty(modificationsSystemIdsRegex)) {
			return null;
		}

		// An invalid regex makes Pattern.compile throw PatternSyntaxException here, on the first
		// header line checked.
		modificationsSystemIdsPattern = Pattern.compile(modificationsSystemIdsRegex);
		return modificationsSystemIdsPattern;
	}

	/**
	 * Is the first line of a modification block for an accepted system ID.
	 */
	private boolean isAcceptedModificationHeader(String line) {
		// A cheap prefix test that skips the regex for ordinary code lines.
		if (!line.startsWith("*{")) {
			return false;
		}

		Matcher matcher = OPEN_MODIFICATION_BLOCK_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return false;
		}

		Pattern systemIdPattern = lazyLoadModificationsSystemIdPattern();
		if (systemIdPattern == null) {
			return true;
		}
		String modificationId = matcher.group(MODIFICATION_ID_GROUP_NAME);
		// The system ID is the first three characters, e.g. "ABC1234567" gives "ABC", and it must
		// match the configured regex in full.
		if (modificationId.length() < 4) {
			return false;
		}
		String systemId = modificationId.substring(0, 3);
		return systemIdPattern.matcher(systemId).matches();
	}

	private static boolean isModificationFooter(String line) {
		// The prefix test runs first; the full pattern allows only "*}", whitespace, a keyword and
		// trailing whitespace.
		return line.startsWith("*}") && CLOSE_MODIFICATION_BLOCK_PATTERN.matcher(line).matches();
	}
}
