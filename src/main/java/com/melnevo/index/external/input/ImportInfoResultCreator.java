package com.melnevo.index.external.input;

import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Creates the {@link ExternalAnalysisResult} of an import info, adjusted to the content of its file as the given
 * indexes hold it: findings and dependencies are moved onto the stored content, coverage is cut to its lines.
 */
public class ImportInfoResultCreator {

	private final BasicTokenElementIndex basicTokenElementIndex;

	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	private final FindingLocationAdjuster findingLocationAdjuster;

	/** Is told why data was skipped. */
	private final Consumer<String> messageConsumer;

	/** Constructor. */
	public ImportInfoResultCreator(BasicTokenElementIndex basicTokenElementIndex,
			TokenElementLineInfoIndex tokenElementLineInfoIndex, SimulinkModelInfoIndex simulinkModelInfoIndex,
			Consumer<String> messageConsumer) {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
		this.messageConsumer = messageConsumer;
	}

	/**
	 * Creates the result of the import info, adjusted to the content of its file. Returns empty if the file's content
	 * is needed but unknown, or if the data does not fit it.
	 */
	public Optional<ExternalAnalysisResult<?>> createResult(ExternalAnalysisImportInfo<?> info)
			throws StorageException {
		String path = info.getUniformPath();
		BasicTokenElementInfo content = basicTokenElementIndex.getValue(path);
		Integer lineCount = tokenElementLineInfoIndex.getLineCount(path).orElse(null);
		if (ExternalAnalysisImportInfo.missesRequiredDataForAdjustment(content, lineCount, info)) {
			messageConsumer.accept("Skipped data of " + path + ", which is not in the project.");
			return Optional.empty();
		}
		CodeScopeName codeScope = CodeScopeName.DEFAULT;
		if (content != null) {
			codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(content);
		}
		try {
			return Optional.of(info.createAdjustedAnalysisResult(content, lineCount, path, codeScope,
					findingLocationAdjuster::createFindingsAdjuster,
					storedContent -> dependencyInfo -> adjustDependencies(dependencyInfo, storedContent)));
		} catch (SolmeRioException e) {
			messageConsumer.accept("Skipped data of " + path + ": " + e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Fits the locations of the dependencies to the stored content: missing offsets are computed from the lines, and
	 * locations on lines beyond the content are dropped.
	 */
	private static ExternalDependencyInfo adjustDependencies(ExternalDependencyInfo dependencyInfo, String content) {
		LineOffsetConverter converter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = new ArrayList<>();
		for (ExternalDependencyInfo.Dependency dependency : dependencyInfo.getDependencies()) {
			List<TextRegionLocation> locations = new ArrayList<>();
			for (TextRegionLocation location : dependency.getLocations()) {
				if (IndexFindingUtils.hasValidOffsets(location)) {
					locations.add(location);
				} else if (location.getRawStartLine() >= 1
						&& location.getRawEndLine() <= converter.getLineCount()) {
					locations.add(IndexFindingUtils.fillInMissingOffsets(location, converter, content));
				}
			}
			dependencies.add(new ExternalDependencyInfo.Dependency(dependency.getTarget(), locations));
		}
		return new ExternalDependencyInfo(dependencies);
	}
}
