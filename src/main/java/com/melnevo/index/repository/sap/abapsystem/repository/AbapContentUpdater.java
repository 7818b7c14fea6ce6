package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * {@link RepositoryContentUpdaterBase} for the ABAP repository.
 * <p>
 * In ABAP files of the _MODIFICATIONS folder, excludes all content outside of accepted modification blocks.
 */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * Package-visible so other code can refer to the parameter by the same name.
	 */
	static final String MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME = "abap-modifications-system-id";

	/**
	 * Regex of system IDs for which we index the files in the _MODIFICATIONS folder. When omitted, we index the _MODIFICATIONS folder
	 * of all recognized systems.
	 */
	@StepParameter(value = MODIFICATIONS_SYSTEM_IDS_REGEX_PARAMETER_NAME, optional = true)
	protected String modificationsSystemIdsRegex = "";

	/**
	 * Compiled on first use and cached; it stays null while no regex is configured.
	 */
	private Pattern modificationsSystemIdsPattern = null;

	/**
	 * Matches the prefix marking the start of a block of <a
	 * href="https://help.sap.com/doc/84a2bf30d2534535ab5693ae4609b337/7.40.R8/en-US/110f710f591c40009549e06fc91ff2a2/file/abenabap_comment_mod.htm">ABAP
	 * Comment Modifications</a>, capturing the modification ID.
	 */
	private static final Pattern OPEN_MODIFICATION_BLOCK_PATTERN = Pattern.compile(
			"\\*\\{\\s+(INSERT|REPLACE|DELETE)\\s+(?<modId>[A-Z0-9]{10})\\s+\\d+\\s*"
	);

	/**
	 * Name of the group in {@link #OPEN_MODIFICATION_BLOCK_PATTERN} which matches the modification ID. This is relevant
	 * for filtering based on system ID.
	 */
	private static final String MODIFICATION_ID_GROUP_NAME = "modId";

	/**
	 * Matches a suffix marking the end of a block of ABAP comment modifications opened in
	 * {@link #OPEN_MODIFICATION_BLOCK_PATTERN}.
	 *
	 * @see #OPEN_MODIFICATION_BLOCK_PATTERN
	 */
	private static final Pattern CLOSE_MODIFICATION_BLOCK_PATTERN = Pattern.compile(
			"\\*}\\s+(INSERT|REPLACE|DELETE)\\s*"
	);

	/** Base parameters for the ABAP repository. */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

	/**
	 * Deliberately empty, so a failing content update records no connector-down status.
	 */
	protected void storeConnectorDownStatus(String error) throws StorageException {
		// no connector down status is stored for ABAP repositories
	}

	@Override
	protected List<Deletion> determineAdditionalDeletions(UniformPath uniformPath, ELanguage language, String textContent) {
		return determineDeletionsInModificationsFile(uniformPath, textContent);
	}

	private @NonNull List<Deletion> determineDeletionsInModificationsFile(UniformPath uniformPath, String textContent) {
		// Files outside _MODIFICATIONS are kept whole.
		if (!uniformPath.getPathSegments().contains("_MODIFICATIONS")) {
			return Collections.emptyList();
		}

		if (!uniformPath.getLastSegment().endsWith(".abap")) {
			return Collections.emptyList();
		}

		List<Deletion> deletions = new ArrayList<>();
		// Start of the region after the last accepted block; everything from here to the next
		// accepted header is deleted.
		int previousModificationEnd = 0;
		int currentOffset = 0;
		boolean inAcceptedModification = false;
		for (String line : StringUtils.splitLines(textContent)) {
			if (isAcceptedModificationHeader(line)) {
				inAcceptedModification = true;
				// Deletes the text from the previous accepted block end up to this header, so the
				// header line itself is kept.
				deletions.add(new Deletion(previousModificationEnd, currentOffset, true));
			} else if (inAcceptedModification && isModificationFooter(line)) {
				// The end lies past the footer and its line break, so the footer line is kept too.
				previousModificationEnd = currentOffset + line.length() + 1;
				inAcceptedModification = false;
			}

			// +1 for line break
			currentOffset += line.length() + 1;
		}

		// A file without any accepted block is removed in full.
		if (deletions.isEmpty()) {
			return List.of(new Deletion(0, textContent.length(), true));
		}

		// Avoids an empty deletion when the file ends directly after a footer.
		if (previousModificationEnd < textContent.length()) {
			deletions.add(new Deletion(previousModificationEnd, textContent.length(), true));
		}

		return deletions;
	}

	private Pattern lazyLoadModificationsSystemIdPattern() {
		if (modificationsSystemIdsPattern != null) {
			return modificationsSystemIdsPattern;
		}

		// An empty regex means no filter, and null is returned each time.
		if (StringUtils.isEmpty(modificationsSystemIdsRegex)) {
			return null;
		}

		modificationsSystemIdsPattern = Pattern.compile(modificationsSystemIdsRegex);
		return modificationsSystemIdsPattern;
	}

	private boolean isAcceptedModificationHeader(String line) {
		if (!line.startsWith("*{")) {
			return false;
		}

		Matcher matcher = OPEN_MODIFICATION_BLOCK_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return false;
		}

		Pattern systemIdPattern = lazyLoadModificationsSystemIdPattern();
		if (systemIdPattern == null) {
			// All system IDs are allowed
			return true;
		}

		String modificationId = matcher.group(MODIFICATION_ID_GROUP_NAME);
		// Cannot hold, because the pattern forces exactly ten characters; the check only guards
		// the substring below.
		if (modificationId.length() < 4) {
			return false;
		}

		// <modId> is broken down into <systemId><userId><repositoryNumber>
		return systemIdPattern.matcher(modificationId.substring(0, 3)).matches();
	}

	private static boolean isModificationFooter(String line) {
		// The cheap prefix test skips the regex for most lines.
		return line.startsWith("*}") && CLOSE_MODIFICATION_BLOCK_PATTERN.matcher(line).matches();
	}

}
