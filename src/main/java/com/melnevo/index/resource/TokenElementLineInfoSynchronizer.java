package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.testcoverage.CoverageExclusions;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Analysis step which updates the {@link TokenElementLineInfoIndex} from the delta of the content index: for each
 * added or changed file the line structure of its raw content, whether it is test code and, for code the shallow
 * parser knows, the data to adjust line coverage to it (the statement lines as coverable lines, the lines excluded
 * by {@link CoverageExclusions} and the regions of statements spanning several lines).
 */
public class TokenElementLineInfoSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementLineInfoIndex lineInfoIndex;

	@Override
	public void execute() throws StorageException {
		lineInfoIndex.removeLineInfos(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		if (changedPaths.isEmpty()) {
			return;
		}
		List<TokenElementInfo> elements = contentIndex.getTokenElements(changedPaths);
		List<Boolean> testCode = extendedResourceTypeIndex.isTestCode(changedPaths);
		PairList<String, TokenElementLineInfoIndex.LineInfo> lineInfos = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element != null) {
				lineInfos.add(changedPaths.get(i), TokenElementLineInfoIndex.LineInfo.of(element.getText(),
						Boolean.TRUE.equals(testCode.get(i)), createCoverageAdjustmentData(element)));
			}
		}
		lineInfoIndex.setLineInfos(lineInfos);
	}

	/** Creates the coverage adjustment data from the raw shallow entities, or null if the language is not parsed. */
	private static @Nullable CoverageAdjustmentData createCoverageAdjustmentData(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getRawShallowEntities();
		if (entities == null) {
			return null;
		}
		CompactLines coverableLines = new CompactLines();
		RegionSet multilineStatements = new RegionSet();
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			if (statement.hasChildren()) {
				// a compound statement is covered on its head line
				coverableLines.add(statement.getStartLine());
				continue;
			}
			coverableLines.addRange(statement.getStartLine(), statement.getEndLine());
			if (statement.getEndLine() > statement.getStartLine()) {
				multilineStatements.add(new Region(statement.getStartLine(), statement.getEndLine()));
			}
		}
		return new CoverageAdjustmentData(element.getLanguage(), coverableLines,
				CoverageExclusions.computeExcludedFilteredLines(element.getLanguage(), entities, element.getRawTokens()),
				multilineStatements);
	}
}
