package com.melnevo.index.findings.kubescore;

import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;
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

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class KustomizationBuilder extends KubernetesManifestBuilder {

	private static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");
	private final String kustomizationPath;

	private final List<String> affectedFiles;

	public KustomizationBuilder(TokenElementIndex contentIndex, CommitDescriptor schedulingCommit,
			String kustomizationPath, Set<String> affectedFiles) {
		super(contentIndex, schedulingCommit);
		this.kustomizationPath = kustomizationPath;
		// Copied into a list so that the index lookup result can be matched to paths by position.
		this.affectedFiles = new ArrayList<>(affectedFiles);
	}

	/**
	 * Uses the {@link #kustomizationPath} and its sub-elements {@link #affectedFiles} resolved in the
	 * {@link KubernetesResourceDiscriminator} to build a YAML file out of all the resources that are affected by this
	 * Kustomization file.
	 *
	 * @return the manifest produced by kustomize, or an empty string if an affected source is unknown.
	 * @throws SolmeRioException If the kustomization cannot be built correctly.
	 */
	@Override
	public String build() throws SolmeRioException {
		PairList<String, TokenElementInfo> affectedSourceFilesWithTokenElements = initializeAffectedFilesWithTokenElementsAndValidate();

		if (affectedSourceFilesWithTokenElements == null) {
			return "";
		}

		return getManifestFromKustomization(affectedSourceFilesWithTokenElements);

	}

	/**
	 * Initializes the affected sources and token elements. It also verifies that all affected sources are known to the
	 * {@link TokenElementIndex}.
	 *
	 * @return the affected files together with their token element info. If the analysis needed to be cancelled -
	 * because information could not be retrieved from the {@link TokenElementIndex} - returns null.
	 */
	private PairList<String, TokenElementInfo> initializeAffectedFilesWithTokenElementsAndValidate()
			throws StorageException {
		PairList<String, TokenElementInfo> affectedSourceFilesWithTokenElements = new PairList<>();
		List<TokenElementInfo> affectedSourceTokenElements = contentIndex
				.getTokenElements(affectedFiles);
		// Relies on getTokenElements returning results in the same order and size as
		// affectedFiles.
		for (int i = 0; i < affectedFiles.size(); i++) {
			TokenElementInfo tokenElement = affectedSourceTokenElements.get(i);
			if (tokenElement == null) {
				parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
						"Error! Source unknown to Melnevo: " + affectedFiles.get(i) + ". Skipping analysis for "
								+ kustomizationPath,
						kustomizationPath, schedulingCommit, 0));
				// Any single unknown source aborts the whole kustomization; build() then returns
				// an empty manifest.
				return null;
			}

			affectedSourceFilesWithTokenElements.add(affectedFiles.get(i), tokenElement);
		}
		return affectedSourceFilesWithTokenElements;
	}

	/**
	 * Retrieves the proper Kubernetes manifest from the kustomize build command.
	 */
	private String getManifestFromKustomization(PairList<String, TokenElementInfo> affectedFilesWithTokenElements)
			throws SolmeRioException {
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("kubernetes")) {
			String tempPath = tempDirectory.getPath().toString();
			// Files are written under their uniform paths so relative references between them
			// still resolve inside the temp directory.
			patchBuildMetadataAndCreateTemporaryFiles(tempPath, affectedFilesWithTokenElements);

			// even though the uniform path contains the full path to the kustomization we need to use the path to its parent
			String tempPathKustomizationDirectory = UniformPathUtils
					.concatenate(tempPath, UniformPathUtils.getParentPath(kustomizationPath));

			List<String> kustomizeCommand = getKustomizeCommand(tempPathKustomizationDirectory);
			ProcessUtils.ExecutionResult result = KubernetesUtils.executeKubernetesProcess(kustomizeCommand);
			String error = result.getStderr();
			// Output on stderr is logged but does not fail the build; stdout is returned even if
			// it is partial or empty.
			if (!error.isEmpty()) {
				parseLogEntries
						.addAll(KubernetesUtils.createParseLogEntries("Kustomize", error, kustomizationPath, schedulingCommit));
			}
			return result.getStdout();
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the affected files and the root kustomization into a temporary directory with additional build metadata
	 * annotations into the kustomization file.
	 *
	 * @param tempDirectory                  the directory into which all affected files should be copied to
	 * @param affectedFilesWithTokenElements the affected files and their token elements
	 */
	private void patchBuildMetadataAndCreateTemporaryFiles(String tempDirectory,
			PairList<String, TokenElementInfo> affectedFilesWithTokenElements) throws IOException, StorageException {
		TokenElementInfo rootKustomizationTokenElement = contentIndex.getTokenElement(kustomizationPath);
		String text = getPatchedKustomizationContent(rootKustomizationTokenElement);

		// The root kustomization is written first in patched form; it is not in affectedFiles, so
		// the loop cannot overwrite it.
		FileSystemUtils.createFileRelativeToBaseDirectory(tempDirectory, kustomizationPath, text);

		for (Pair<String, TokenElementInfo> affectedFileWithTokenElement : affectedFilesWithTokenElements) {
			TokenElementInfo tokenElement = affectedFileWithTokenElement.getSecond();
			CCSMAssert.isNotNull(tokenElement, "It should have been verified beforehand that the token element is not null: " + affectedFileWithTokenElement.getFirst());
			FileSystemUtils.createFileRelativeToBaseDirectory(tempDirectory, tokenElement.getUniformPath(),
					tokenElement.getText());
		}
	}

	/**
	 * Generates the patched content of the kustomization file with the relevant build metadata annotations.
	 */
	private String getPatchedKustomizationContent(TokenElementInfo tokenElementInfo) {
		String fullBuildMetadata = "buildMetadata: [originAnnotations]";
		String text = tokenElementInfo.getText();

		int posBuildMetadata = text.indexOf("buildMetadata:");
		if (posBuildMetadata == -1) {
			// not found
			return text + "\n" + fullBuildMetadata;
		}

		int posOpeningBracket = text.indexOf('[', posBuildMetadata);
		// The opening bracket only counts if it directly starts the value of the key; the closing
		// bracket is searched from the opening one onward.
		if (posOpeningBracket != -1 && !text
				.substring(posBuildMetadata + "buildMetadata:".length(), posOpeningBracket).trim().isEmpty()) {
			posOpeningBracket = -1;
		}
		int posClosingBracket = text.indexOf(']', posOpeningBracket);
		if (posOpeningBracket == -1 || posClosingBracket == -1) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
					"Warning: Found 'buildMetadata:' but no brackets '[]'. See content: " + text,
					tokenElementInfo.getUniformPath(),
					schedulingCommit, 0));
			// not found
			text = StringUtils.normalizeLineSeparatorsPlatformIndependent(text);
			// positions shift when line separators are normalized
			posBuildMetadata = text.indexOf("buildMetadata:");
			// Replaces the rest of the buildMetadata line and the items of a block-style list on
			// the following lines, which are carried over into the new flow value.
			int posNextLineBreak = text.indexOf("\n", posBuildMetadata);
			if (posNextLineBreak == -1) {
				posNextLineBreak = text.length();
			}
			int keyIndent = posBuildMetadata - (text.lastIndexOf('\n', posBuildMetadata) + 1);
			List<String> blockItems = new ArrayList<>();
			int posRest = posNextLineBreak;
			while (posRest < text.length()) {
				int posLineEnd = text.indexOf('\n', posRest + 1);
				if (posLineEnd == -1) {
					posLineEnd = text.length();
				}
				String line = text.substring(posRest + 1, posLineEnd);
				String trimmedLine = line.trim();
				if (!trimmedLine.startsWith("-") || line.indexOf(trimmedLine) < keyIndent) {
					break;
				}
				String item = trimmedLine.substring(1).trim();
				if (!item.isEmpty()) {
					blockItems.add(item);
				}
				posRest = posLineEnd;
			}
			String patchedBuildMetadata = "buildMetadata: [" + String.join(",", blockItems) + "]";
			return text.substring(0, posBuildMetadata)
					+ ensureAnnotationsArePresent(patchedBuildMetadata, patchedBuildMetadata.indexOf('['),
							patchedBuildMetadata.length() - 1)
					+ text.substring(posRest);
		}
		return ensureAnnotationsArePresent(text, posOpeningBracket, posClosingBracket);

	}
	
	private static List<String> getKustomizeCommand(String kustomizationDirectory) {
		List<String> command = new ArrayList<>();
		command.add(KubernetesUtils.loadConfiguredKustomizeExe());
		command.add("build");
		command.add(kustomizationDirectory);
		return command;
	}

	/**
	 * buildMetadata can have multiple values. It cannot be guaranteed, what these values will be and
	 * how they are formatted. So, it needs to be located and the protective annotation should be inserted.
	 */
	private static String ensureAnnotationsArePresent(String text, int posOpeningBracket, int posClosingBracket) {
		// For "[ managedByLabel , originAnnotations ]" the inner text trims to "managedByLabel ,
		// originAnnotations" and splits into two options.
		String trimmedText = text.substring(posOpeningBracket + 1, posClosingBracket).trim();
		String[] options = COMMA_SPLIT_PATTERN.split(trimmedText);

		SortedSet<String> existingOptions;
		// Splitting an empty string gives one empty element, which must not become an option.
		if (options.length == 1 && options[0].isEmpty()) {
			existingOptions = new TreeSet<>();
		} else {
			existingOptions = new TreeSet<>(Arrays.asList(options));
		}

		// The sorted set removes a duplicate if the annotation is already present and orders the
		// options, e.g. "[managedByLabel,originAnnotations]".
		existingOptions.add("originAnnotations");
		return text.substring(0, posOpeningBracket + 1)
				+ String.join(",", existingOptions)
				+ text.substring(posClosingBracket);
	}

}
