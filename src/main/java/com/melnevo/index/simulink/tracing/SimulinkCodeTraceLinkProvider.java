package com.melnevo.index.simulink.tracing;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo.CommentPartLink;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.code_links.ICodeLinkProvider;

/**
 * Links the references to model elements in comments of code generated from Simulink models (e.g.
 * {@code '<S1>/Gain'}) to the elements in the model. References whose abbreviation or model is unknown are marked as
 * broken links.
 */
public class SimulinkCodeTraceLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException {
		Map<String, String> abbreviations = projectStorage
				.openProjectIndex(TracelinkAbbreviationIndex.class, historyAccessOption)
				.getAbbreviationsForCodeFile(elementInfo.getUniformPath());
		if (abbreviations == null) {
			return;
		}
		String modelName = abbreviations.get(TracelinkAbbreviationIndex.ROOT_ABBREVIATION);
		List<String> modelPaths = projectStorage.openProjectIndex(SimulinkModelInfoIndex.class, historyAccessOption)
				.getUniformPathsForModelName(modelName);
		String modelPath = modelPaths.isEmpty() ? modelName : modelPaths.get(0);
		elementInfo.mapCommentParts(text -> extractLink(text, abbreviations, modelPath, modelPaths.isEmpty()));
	}

	/** Finds the first reference in the comment text and links it (the part between the quotes). */
	private static Optional<CommentPartLink> extractLink(String text, Map<String, String> abbreviations,
			String modelPath, boolean modelUnknown) {
		Matcher matcher = TracelinkAbbreviationIndex.TRACE_REFERENCE_PATTERN.matcher(text);
		if (!matcher.find()) {
			return Optional.empty();
		}
		String qualifiedName = TracelinkAbbreviationIndex.resolve(abbreviations, matcher.group(1), matcher.group(2));
		boolean broken = qualifiedName == null || modelUnknown;
		String name = qualifiedName == null ? matcher.group().substring(1, matcher.group().length() - 1)
				: qualifiedName;
		return Optional.of(new CommentPartLink(matcher.start() + 1, matcher.end() - 1,
				new QualifiedNameLocation(name, modelPath, modelPath, broken)));
	}
}
