package com.melnevo.index.findings.kubescore;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds the manifest found at a kustomization.yaml path. The original source file origin is added to the manifest
 * via an annotation.
 */
public class KustomizationBuilder extends KubernetesManifestBuilder {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Splits the bracketed option list on commas, absorbing surrounding whitespace, so "a , b"
	 * yields "a" and "b".
	 */
	private static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");
	/** Path of the affected kustomization.yaml. */
	private final String kustomizationPath;

	/** List containing all modified or referenced files to build a kustomization. */
	private final List<String> affectedFiles;

	/**
	 * Creates a new {@link KustomizationBuilder}.
	 */
	public KustomizationBuilder(TokenElementIndex contentIndex, CommitDescriptor schedulingCommit,
								String kustomizationPath, Set<String> affectedFiles,
								FunctionWithException<String, TemporaryDirectory, IOException> temporaryDirectoryFactory) {
		super(contentIndex, schedulingCommit, temporaryDirectoryFactory);

		this.kustomizationPath = kustomizationPath;
		// Copied into a list so that index i here lines up with index i of the token elements
		// returned for the same list.
		this.affectedFiles = new ArrayList<>(affectedFiles);
	}

	@Override
	public String build() throws SolmeRioException {
		PairList<String, TokenElementInfo> affectedSourceFilesWithTokenElements =
			initializeAffectedFilesWithTokenElementsAndValidate();
		// Null means a referenced source is outside the analysis scope; a parse log entry was
		// already added, and the empty manifest skips analysis.
		if (affectedSourceFilesWithTokenElements == null) {
			return "";
		}

		return getManifestFromKustomization(affectedSourceFilesWithTokenElements);
	}

	/**
	 * Tries to fetch all source token elements for the source files which builds the manifest found under
	 * kustomization.yaml. Returns null if one of them is missing.
	 */
	private PairList<String, TokenElementInfo> initializeAffectedFilesWithTokenElementsAndValidate() throws StorageException {
		PairList<String, TokenElementInfo> affectedSourceFilesWithTokenElements = new PairList<>();
		// The result is read by position, so it must hold one entry, possibly null, per path in
		// affectedFiles and in the same order.
		List<TokenElementInfo> affectedSourceTokenElements = contentIndex.getTokenElements(affectedFiles);

		for (int i = 0; i < affectedFiles.size(); i++) {
			TokenElementInfo tokenElement = affectedSourceTokenElements.get(i);

			if (tokenElement == null) {
				parseLogEntries.add(KubernetesUtils.createParseLogEntry(
					"Source '" + affectedFiles.get(i) + "' does not exist in the project's analysis scope. Skipping analysis for this kustomization.yaml.",
					kustomizationPath, schedulingCommit));
				return null;
			}

			affectedSourceFilesWithTokenElements.add(affectedFiles.get(i), tokenElement);
		}
		return affectedSourceFilesWithTokenElements;
	}

	/**
	 * Creates the manifest based on the given file paths.
	 */
	private String getManifestFromKustomization(
		PairList<String, TokenElementInfo> affectedFilesWithTokenElements) throws SolmeRioException {
		// The directory is closed when the try block ends, so all files written here and
		// kustomize's run must finish inside it.
		try (TemporaryDirectory tempDirectory = temporaryDirectoryFactory.apply("kubernetes")) {
			String tempPath = tempDirectory.getPath().toString();
			patchBuildMetadataAndCreateTemporaryFiles(tempPath, affectedFilesWithTokenElements);

			String tempPathKustomizationDirectory =
				UniformPathUtils.concatenate(tempPath, UniformPathUtils.getParentPath(kustomizationPath));
			List<String> kustomizeCommand = getKustomizeCommand(tempPathKustomizationDirectory);

			ProcessUtils.ExecutionResult result = KubernetesUtils.executeKubernetesProcess(kustomizeCommand);
			String error = result.getStderr();
			String stdout = result.getStdout();
			// Stderr output is only logged; stdout is still returned, so a failed build can yield
			// a partial or empty manifest.
			if (!error.isEmpty()) {
				logManifestBuildError(LOGGER, stdout, error, kustomizationPath);
			}
			return stdout;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * Patches 'buildMetadata' to contain annotations: 'buildMetadata: [originAnnotations]' and writes the
	 * kustomization and all affected files to the temporary directory.
	 */
	private void patchBuildMetadataAndCreateTemporaryFiles(String tempDirectory,
														   PairList<String, TokenElementInfo> affectedFilesWithTokenElements) throws IOException, StorageException {

		TokenElementInfo rootKustomizationTokenElement = contentIndex.getTokenElement(kustomizationPath);
		String text = getPatchedKustomizationContent(rootKustomizationTokenElement);
		// The patched kustomization is written before the affected files, so if it is itself among
		// them, that copy overwrites the patched one.
		FileSystemUtils.createFileRelativeToBaseDirectory(tempDirectory, kustomizationPath, text);

		for (Pair<String, TokenElementInfo> affectedFileWithTokenElement : affectedFilesWithTokenElements) {
			TokenElementInfo tokenElement = affectedFileWithTokenElement.getSecond();
			// Holds because build only gets here after the null check in
			// initializeAffectedFilesWithTokenElementsAndValidate.
			CCSMAssert.isNotNull(tokenElement,
				"It should have been verified beforehand that the token element is not null: " +
					affectedFileWithTokenElement.getFirst());
			FileSystemUtils.createFileRelativeToBaseDirectory(tempDirectory, tokenElement.getUniformPath(),
				tokenElement.getText());
		}
	}

	/** Extracts options from buildMetadata: 'option1,option2' and adds 'originAnnotations' to those. */
	private static String getPatchedKustomizationContent(TokenElementInfo tokenElementInfo) {
		String fullBuildMetadata = "buildMetadata: [originAnnotations]";
		String text = tokenElementInfo.getText();
		// Only the first occurrence is patched, even if the text merely mentions 'buildMetadata:'
		// in a comment or value.
		int posBuildMetadata = text.indexOf("buildMetadata:");
		if (posBuildMetadata == -1) {
			return text + "\n" + fullBuildMetadata;
		}

		int posOpeningBracket = text.indexOf('[', posBuildMetadata);
		// The opening bracket only counts if it directly starts the value of the key; the closing
		// bracket is searched after it.
		if (posOpeningBracket != -1
				&& !text.substring(posBuildMetadata + "buildMetadata:".length(), posOpeningBracket).isBlank()) {
			posOpeningBracket = -1;
		}
		int posClosingBracket = text.indexOf(']', posOpeningBracket + 1);
		if (posOpeningBracket != -1 && posClosingBracket != -1) {
			return ensureAnnotationsArePresent(text, posOpeningBracket, posClosingBracket);
		} else {
			LOGGER.warn("Found 'buildMetadata:' but no brackets '[]'. See content: {}", text);

			// Normalized so the '\n' search finds the line end for CRLF text too; the returned
			// text keeps the normalized separators.
			text = StringUtils.normalizeLineSeparatorsPlatformIndependent(text);
			// positions shift when line separators are normalized
			posBuildMetadata = text.indexOf("buildMetadata:");
			int posNextLineBreak = text.indexOf("\n", posBuildMetadata);
			if (posNextLineBreak == -1) {
				// buildMetadata is on the last line
				posNextLineBreak = text.length();
			}

			// The items of a block-style list on the following lines are carried over into the new
			// value, e.g. "buildMetadata:\n- managedByLabel" becomes
			// "buildMetadata: [managedByLabel,originAnnotations]".
			int keyIndent = posBuildMetadata - (text.lastIndexOf('\n', posBuildMetadata) + 1);
			List<String> blockItems = new ArrayList<>();
			int posRest = posNextLineBreak;
			while (posRest < text.length()) {
				int posLineEnd = text.indexOf('\n', posRest + 1);
				if (posLineEnd == -1) {
					posLineEnd = text.length();
				}
				String line = text.substring(posRest + 1, posLineEnd);
				String item = line.strip();
				if (!item.startsWith("- ") || line.indexOf(item) < keyIndent) {
					break;
				}
				blockItems.add(item.substring(2).strip());
				posRest = posLineEnd;
			}
			// Otherwise the rest of the key's line is replaced, e.g. "buildMetadata: managedByLabel"
			// becomes "buildMetadata: [originAnnotations]", dropping the old value.
			String patchedBuildMetadata = "buildMetadata: [" + String.join(",", blockItems) + "]";
			return text.substring(0, posBuildMetadata) + ensureAnnotationsArePresent(patchedBuildMetadata,
				patchedBuildMetadata.indexOf('['), patchedBuildMetadata.length() - 1) + text.substring(posRest);
		}
	}

	/** Generates the kustomize command during runtime. */
	private static List<String> getKustomizeCommand(String kustomizationDirectory) {
		List<String> command = new ArrayList<>();
		command.add(KubernetesUtils.loadConfiguredKustomizeExe());
		command.add("build");
		command.add(kustomizationDirectory);
		return command;
	}

	/**
	 * Ensures that the annotation originAnnotations is present. Returns the text with the patched options between
	 * the given brackets.
	 */
	private static String ensureAnnotationsArePresent(String text, int posOpeningBracket, int posClosingBracket) {
		String trimmedText = text.substring(posOpeningBracket + 1, posClosingBracket).trim();
		String[] options = COMMA_SPLIT_PATTERN.split(trimmedText);

		SortedSet<String> existingOptions;
		// Splitting an empty string gives one empty element, so "[]" must not be read as one empty
		// option.
		if (options.length == 1 && options[0].isEmpty()) {
			// the brackets are empty
			existingOptions = new TreeSet<>();
		} else {
			// A sorted set drops duplicate options and puts them in a fixed order, e.g.
			// "[managedByLabel]" becomes "[managedByLabel,originAnnotations]".
			existingOptions = new TreeSet<>(Arrays.asList(options));
		}

		existingOptions.add("originAnnotations");
		return text.substring(0, posOpeningBracket + 1)
			+ String.join(",", existingOptions) + text.substring(posClosingBracket);
	}

}
